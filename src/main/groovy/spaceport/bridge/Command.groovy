/*
 * Terminal console helper: it turns bracketed tag names such as [BOLD] or [RED] into ANSI escape
 * sequences, writes the result to the system console when one exists, and draws boxed prompts for
 * free text, passwords and a choice from a list. Its println also nests output by operation.
 * startOperation records the indent, color and thread for an operation id in a shared map and
 * raises the per-thread indent by one. endOperation prints a closing line and restores that saved
 * indent, so each end should follow its own start on the same thread. debug, success and error
 * prefix each line with a marker and the first Groovy stack frame outside this file, and every
 * prompt refuses to run when headless is set or no console is attached.
 */
package spaceport.bridge

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import spaceport.Spaceport

class Command {

    /**
     * When true, isInteractive reports false even with a console attached, so every prompt method
     * throws instead of waiting for input.
     */
    static boolean headless = false

    /**
     * System.console() is typically null when input or output is redirected to a pipe or file,
     * which also counts as non-interactive here.
     */
    static boolean isInteractive() {
        return !headless && System.console() != null
    }

    /**
     * Each prompt method calls this first, so it fails at once with an IllegalStateException
     * naming the trimmed prompt instead of blocking on a read that nobody can answer.
     */
    static void requireInteractive(String prompt) {
        if (!isInteractive()) {
            throw new IllegalStateException(
                "The prompt '${prompt.trim()}' requires an interactive terminal, " +
                "but Spaceport is running without one (no TTY, or --headless was passed).")
        }
    }

    @SuppressWarnings('unused')      
    static void printAtPosition(String text, def x, def y) {
        // Saving and restoring around the absolute move leaves the caller's cursor where it was,
        // so text can be placed anywhere without disturbing the output in progress.
        print(ansiControlCodes['CURSOR_SAVE'])
        // The ANSI position sequence takes the row first and both values count from 1, so x=10,
        // y=3 emits ESC[3;10H.
        print("\u001B[${y};${x}H")
        print(text)
        print(ansiControlCodes['CURSOR_RESTORE'])
    }
    
    /**
     * Box width in columns used by printBox; it starts at 50, and readWidth may replace it with
     * the measured terminal width kept within 20..50.
     */
    static def width = 50
    @SuppressWarnings('unused')
    static void readWidth() {
        // Save the cursor, move it to the far right and ask the terminal where it is
        System.out.print("\u001B[s\u001B[999C\u001B[6n")
        // The flush makes sure the position query reaches the terminal before the blocking read
        // below.
        System.out.flush()

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))
        StringBuilder response = new StringBuilder()
        String os = System.getProperty("os.name").toLowerCase() 

        try {
            // On Unix-like systems stty takes /dev/tty out of line mode and turns echo off, so the
            // terminal's reply can be read character by character without Enter and without being
            // drawn on screen.
            if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                Process sttyProcess = Runtime.getRuntime().exec(["/bin/sh", "-c", "stty -icanon min 1 time 0 -echo </dev/tty"] as String[]) 
                sttyProcess.waitFor()
            }

            // The terminal answers with ESC[row;colR
            int readChar 
            // Reading ends at the 'R' that closes the reply or at end of stream; whatever was
            // gathered goes on to the format checks either way.
            while ((readChar = reader.read()) != -1) {
                char c = (char) readChar
                response.append(c)
                if (c == 'R') {
                    break
                }
            }
        } catch (Exception e) {
            System.err.println("Error reading cursor position: " + e.getMessage())
            return
        } finally {
            // This runs in finally, so the terminal is put back with stty sane even when reading
            // throws.
            if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                Process sttyReset = Runtime.getRuntime().exec(["/bin/sh", "-c", "stty sane </dev/tty"] as String[])
                sttyReset.waitFor()
            }
        }

        String responseStr = response.toString()
        if (!responseStr.startsWith("\u001B[")) {
            System.err.println("Unexpected response format: " + responseStr)
            return
        }

        // Drops the leading ESC and '[' and the trailing 'R', so a reply ESC[24;132R becomes
        // "24;132".
        String positionStr = responseStr.substring(2, responseStr.length() - 1)

        String[] parts = positionStr.split(";")
        if (parts.length != 2) {
            System.err.println("Unexpected response format: " + responseStr)
            return
        }

        // Only the column is kept; because the cursor was pushed to the far right, the column
        // equals the terminal width.
        String colPart = parts[1].trim()

        try {
            width = Integer.parseInt(colPart)
        } catch (NumberFormatException e) {
            System.err.println("Failed to parse column number from response: " + colPart)
            return
        }
        // Clamp to 20..50: a reported 132 becomes 50, 12 becomes 20, and 40 stays 40.
        if (width > 50) {
            width = 50
        } else if (width < 20) {
            width = 20
        }
        // Restores the saved cursor and clears to the end of the line, removing anything the reply
        // may have left on screen.
        System.out.print("\u001B[u\u001B[K")
        System.out.flush()
    }
    @SuppressWarnings('unused')
    static void printHeader(String text) {
        // The tags in this string are turned into escape codes by print through applyColors,
        // giving a magenta marker and then the text in bold white on a dark background.
        println("\n[RESET][BMAGENTA] ★ ░[BBLACK][WHITE][BOLD] " + text + " [RESET]\n\n")
    }
    @SuppressWarnings('unused')
    static void printParagraph(String text) {
        print("[RESET]")
        // stripIndent removes the indentation shared by a multi-line literal and trim drops
        // surrounding blank lines; every line is then trimmed again and indented by two spaces, so
        // relative indentation inside the paragraph is not kept.
        text = text.stripIndent().trim()
        text = text.replaceAll(/^\n+|\n+$/, '')
        text.split('\n').each { line -> 
            line = line.trim()
            println("  " + line)
        }
        print("\n[RESET]")
    }
    @SuppressWarnings('unused')
    static void printBox(String text) {
        print("[RESET]")
        
        text = text.stripIndent()
        // Only one leading newline is removed, so a triple-quoted literal that starts on the line
        // after its opening quotes does not produce an empty first row.
        if (text.startsWith('\n')) {
            text = text.substring(1)
        }
        
        // Two corners plus width-2 dashes make the border exactly width columns wide.
        String horizontalLine = '─' * (width - 2)
        
        println("[RESET][GRAY]  ┌${horizontalLine}┐")
        text.split('\n').each { line -> 
            String paddedLine = line.length() > width - 4 ? line.substring(0, width - 4) : line.padRight(width - 4)
            println("  │ [BOLD][WHITE]${paddedLine}[GRAY] │")
        }
        // split drops trailing empty strings, so a trailing blank line in the text would vanish;
        // this puts one empty row back before the bottom border.
        if(text.endsWith('\n\n')) {
            println("  │" + (' ' * (width - 2)) + "│")
        }
        println("  └${horizontalLine}┘[RESET]")
    }
    @SuppressWarnings('unused')
    static String promptMultiInput(String prompt, List<String> options) {
        requireInteractive(prompt)
        Integer currentSelection = 0
              
        // Prompts shorter than 25 characters are padded to 25, so the box is at least 29 columns
        // wide and short prompts still leave room for the options.
        if (prompt.size() < 25) {
            prompt = prompt.padRight(25)
        }
        
        String os = System.getProperty("os.name").toLowerCase()
        // Arrow-key navigation needs stty; elsewhere fall back to the line-based prompt
        if (os != null && !os.contains("nix") && !os.contains("nux") && !os.contains("mac")) {
            return promptMultiInputSimple(prompt, options)
        }
        
        // render always draws from column 1, so callers first move the cursor up to the box's top
        // border and the new frame overwrites the old one in place. Afterwards it lifts the cursor
        // from below the bottom border by 1 + options - selection lines: with 3 options and
        // selection 0 that is 4, landing on the first option row. It then moves right 5 columns,
        // inside the checkbox.
        def render = {
            print(ansiControlCodes['CURSOR_TO_BEGINNING'])
            println("[RESET]  ┌" + "─" * (prompt.length() + 2) + '┐')
            println("  │ [BOLD]" + prompt + '[RESET] │')
            println("  │" + ' ' * (prompt.length() + 2) + '│')

            options.eachWithIndex { option, index ->
                def offset = prompt.length() - option.length() - 4
                if(offset < 0) {
                    offset = 0
                }
                // An option row is "│ [ ] " plus option, padding and " │", which is
                // option+offset+8 columns; offset = prompt-option-4 matches the prompt row's
                // prompt+4. An option longer than prompt-4 gets no padding and pushes its border
                // further right.
                if (index == currentSelection) {
                    println("  │ [[GREEN]" + "✔" + "[RESET]] " + option + (' ' * offset) + ' │')
                } else {
                    println("  │ [ ] " + option + (' ' * offset) + ' │')
                }
            }
            println("  └" + '─' * (prompt.length() + 2) + '┘')

            // Put the cursor back on the selected option
            def amt = 1 + options.size() - currentSelection
            print(ansiControlCodes['CURSOR_UP'] * amt)
            print(ansiControlCodes['CURSOR_RIGHT'] * 5)
        }

        render()
    
        if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
            
            // -icanon with min 1 makes every keypress readable at once without Enter; -echo keeps
            // the escape bytes of arrow keys from being printed over the box.
            def process = Runtime.getRuntime().exec(["/bin/sh", "-c", "stty -icanon min 1 < /dev/tty"] as String[])
            process.waitFor()
            process = Runtime.getRuntime().exec(["/bin/sh", "-c", "stty -echo < /dev/tty"] as String[])
            process.waitFor()
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))
            // An arrow key arrives as three characters ESC [ A or ESC [ B, and Enter as one, so a
            // buffer of three can hold either in a single read.
            char[] inputBuffer = new char[3]  
            int inputLength = 0
    
            while (true) {
                
                // Only a read returning exactly three characters forming an arrow sequence, or
                // exactly one newline, changes anything; any other input is ignored and the loop
                // waits again.
                inputLength = reader.read(inputBuffer, 0, 3)
                
                // ESC [ A is arrow up, ESC [ B is arrow down
                if (inputLength == 3 && inputBuffer[0] == '\u001B' && inputBuffer[1] == '[' && inputBuffer[2] == 'A') {
                    // The cursor sits on the old selection's row, 3 + old index below the top
                    // border; moves = 3+1+new index equals that, so with the selection at 2, Up
                    // gives moves 5 and render starts on the top border.
                    if (currentSelection > 0) {
                        currentSelection--
                        def moves = 3 + 1 + currentSelection
                        print(ansiControlCodes['CURSOR_UP'] * moves)
                        render()
                    }
                } else if (inputLength == 3 && inputBuffer[0] == '\u001B' && inputBuffer[1] == '[' && inputBuffer[2] == 'B') {
                    // Same arithmetic for Down: moves = 1+1+new index equals 3 + old index, the
                    // distance from the old row back up to the top border.
                    if (currentSelection < options.size() - 1) {
                        currentSelection++
                        def moves = 1 + 1 + currentSelection
                        print(ansiControlCodes['CURSOR_UP'] * moves)
                        render()
                    }
                } else if (inputLength == 1 && inputBuffer[0] == '\n') {
                    // From the selected row, 3+s, moving down options-s+1 lines reaches row
                    // options+4, the first line below the bottom border, so later output starts
                    // beneath the box.
                    def moves = (options.size() - currentSelection) + 1
                    print(ansiControlCodes['CURSOR_DOWN'] * moves)
                    print(ansiControlCodes['CURSOR_TO_BEGINNING'] + colorMap['RESET'])
                    
                    if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                        // stty sane brings back line mode and echo before returning, so later
                        // reads and the user's shell behave normally.
                        process = Runtime.getRuntime().exec(["/bin/sh", "-c", "stty sane < /dev/tty"] as String[])
                        process.waitFor()
                    }
                    // The chosen option's text is returned, not its index.
                    return options[currentSelection]
                } else if (inputLength == 1 && inputBuffer[0] == ' ') {
                    
                }
            }
        }
        return null
    }       
    @SuppressWarnings('unused')                     
    static String promptMultiInputSimple(String prompt, List<String> options) {
        // Line-based fallback: the user types an option name or its number and presses Enter; an
        // empty line accepts the option currently marked.
        requireInteractive(prompt)
        Integer currentSelection = 0
        
        if (prompt.size() < 25) {
            prompt = prompt.padRight(25)
        }

        def render = {
            print(ansiControlCodes['CURSOR_TO_BEGINNING'])
            println("[RESET]  ┌" + "─" * (prompt.length() + 2) + '┐')
            println("  │ [BOLD]" + prompt + '[RESET] │')
            println("  │" + ' ' * (prompt.length() + 2) + '│')

            options.eachWithIndex { option, index ->
                if (index == currentSelection) {
                    println("  │ [[GREEN]" + "✔" + "[RESET]] " + option + (' ' * Math.max(0, prompt.length() - option.length() - 4)) + ' │')
                } else {
                    println("  │ [ ] " + option + (' ' * Math.max(0, prompt.length() - option.length() - 4)) + ' │')
                }
            }
            println("  └" + '─' * (prompt.length() + 2) + '┘')
            print(ansiControlCodes['CLEAR_LINE'] + "  Choose an option: ")
        }

        render()

        while (true) {
            def input = System.console().readLine()
            
            // An empty line, or null at end of input, accepts the current selection, which starts
            // at the first option.
            if (input == null || input == "") {
                print("[RESET]")
                return options[currentSelection]
            }

            // Names match case-insensitively and in full, so typing "yes" selects an option "Yes"
            // but "ye" does not.
            def matchedIndex = options.findIndexOf { it.toLowerCase() == input.toLowerCase() }
            if (matchedIndex != -1) {
                currentSelection = matchedIndex
                // The box takes options+4 lines plus the "Choose an option" line, and Enter moved
                // the cursor one line further, so 5+options up reaches the top border for an
                // in-place redraw.
                def moves = 5 + options.size()
                print(ansiControlCodes['CURSOR_UP'] * moves)
                render()
            } else {
                try {
                    // Options are numbered from 1
                    def selection = Integer.parseInt(input)
                    if (selection >= 1 && selection <= options.size()) {
                        // The typed number is 1-based, so "2" selects options[1].
                        currentSelection = selection - 1
                        def moves = 5 + options.size()
                        print(ansiControlCodes['CURSOR_UP'] * moves)
                        render()
                    } else {
                        // For a number out of range or text that matches nothing, the cursor goes
                        // back up to the line just typed, clears it and shows the prompt again, so
                        // the box above stays in place.
                        print(ansiControlCodes['CURSOR_TO_BEGINNING'] + ansiControlCodes['CURSOR_UP'] + ansiControlCodes['CLEAR_LINE'])
                        print(ansiControlCodes['CLEAR_LINE'] + "Choose an option: ")
                    }
                } catch (NumberFormatException e) {
                    print(ansiControlCodes['CURSOR_TO_BEGINNING'] + ansiControlCodes['CURSOR_UP'] + ansiControlCodes['CLEAR_LINE'])
                    print(ansiControlCodes['CLEAR_LINE'] + "Choose an option: ")
                }
            }
        }
    }
    @SuppressWarnings('unused')
    static String promptInput(String prompt) {
        requireInteractive(prompt)
        // Padding to 25 sets a minimum box width and also the width of the input field drawn
        // below.
        if (prompt.size() < 25) {
            prompt = prompt.padRight(25)
        }
        println("[RESET]  ┌" + "─" * (prompt.length() + 2) + '┐')
        println("  │ [BOLD]" + prompt + '[RESET] │')
        println("  │" + ' ' * (prompt.length() + 2) + '│')
        // The input field is a reverse-video bar of prompt-2 columns, which with its margins makes
        // the row as wide as the prompt row, prompt+4.
        println("  │  " + colorMap['GRAY'] + colorMap['REVERSE'] + ' ' * (prompt.length() - 3) + ' ' + colorMap['RESET'] + "  │")
        println("  └" + '─' * (prompt.length() + 2) + '┘')
        // Move the cursor into the input field
        print(ansiControlCodes['CURSOR_UP'] * 2 + ansiControlCodes['CURSOR_RIGHT'] * 5 + "[REVERSE]")
        // REVERSE is still active while the user types, so typed text shows in the field's style;
        // readLine returns null at end of input.
        String input = System.console().readLine()
        // Enter leaves the cursor on the bottom border; one more line down places later output
        // below the box.
        print(ansiControlCodes['CURSOR_DOWN'] + colorMap['RESET'])
        return input
    }
    @SuppressWarnings('unused')
    static String promptPasswordInput(String prompt) {
        requireInteractive(prompt)
        // Unlike promptInput, the prompt is not padded here, so the box width follows the prompt's
        // own length.
        println("[RESET]  ┌" + "─" * (prompt.length() + 2) + '┐')
        println("  │ [BOLD]" + prompt + '[RESET] │')
        println("  │" + ' ' * (prompt.length() + 2) + '│')
        println("  │  " + colorMap['GRAY'] + colorMap['REVERSE'] + ' ' * (prompt.length() - 3) + ' ' + colorMap['RESET'] + "  │")
        println("  └" + '─' * (prompt.length() + 2) + '┘')
        // Show a masked placeholder, then move the cursor back to its start
        print(ansiControlCodes['CURSOR_UP'] * 2 + ansiControlCodes['CURSOR_RIGHT'] * 6 + "[REVERSE][GRAY]*************" + ansiControlCodes['CURSOR_LEFT'] * 13)
        // readPassword reads without echo, so the asterisk placeholder stays on screen while the
        // user types.
        String input = System.console().readPassword()
        print(ansiControlCodes['CURSOR_DOWN'] + colorMap['RESET'])
        return input
    }

    /**
     * String calls to print inside this class resolve here, so all output goes through tag
     * conversion. Text without '[' skips the regex. It is flushed on every call so prompts without
     * a newline appear before a blocking read.
     */
    static void print(String text) {
        String formatted = null
        if(text.contains('[')) {
            formatted = applyColors(text)
        } else
            formatted = text

        Console console = System.console()
        if ( console == null ) {
            System.out.print( formatted )
            System.out.flush()
        } else {
            console.writer().print(formatted)
            console.flush()
        }
    }
    
    /**
     * Supplies numeric ids for operations started without one; AtomicLong keeps them distinct
     * across threads.
     */
    static final AtomicLong operationId = new AtomicLong(0)
    @SuppressWarnings('unused')
    static synchronized println(String text = '', String operation = null) {
        // Only text that begins with a newline, typically a multi-line literal, has its shared
        // indentation removed.
        if(text.startsWith('\n')) {
            text = text.stripIndent()
        }
        def output = ''
        // Lines belonging to a registered operation are wrapped in that operation's color tag and
        // a RESET, then converted here before printing.
        if (operation && operations.containsKey(operation)) {
            text = applyColors("[${operations[operation].color}]${text}[RESET]")  
        }
        int indent = currentIndent.get()
        // startOperation raises the indent before printing, so an operation's start and end lines
        // use indent-1 levels and sit at their parent's depth, while plain lines inside it use the
        // full indent and appear one level deeper.
        if (operation) {
            output += indentChar * Math.max(0, indent - 1)
        } else {
            output += indentChar * indent
        }
        output += text
        // A newline is added only if the output does not already end with one.
        print(output.endsWith('\n') ? output : output + '\n')
    }
        
    @SuppressWarnings('unused')
    static synchronized startOperation(String message, String color) {
        return startOperation(operationId.incrementAndGet(), message, color)
    }

    static synchronized startOperation(def operation, String message, String color) {
        // Ids are stored as strings, so 5 and "5" refer to the same operation.
        operation = operation.toString()
        int indent = currentIndent.get()  
        // An indent deeper than 25 levels is reset to 0 with an error line instead of growing
        // further.
        if (indent > 25) { 
            error("Indent overflow detected (${indent}), resetting to 0")
            currentIndent.set(0)
            indent = 0
        }
        // The saved indent is the depth before this operation, which endOperation later restores;
        // the color is reused for every line printed with this id.
        Map map = [
            indent: indent,
            color: color,
            threadId: Thread.currentThread().id  
        ]
        operations[operation] = map
        currentIndent.set(indent + 1)
        // The returned id string is what endOperation expects to close this operation.
        println(startChar + operation + " : " + message, operation)
        return operation
    }

    @SuppressWarnings('unused')
    static synchronized endOperation(def operation) {
        operation = operation.toString()
        if (operations.containsKey(operation)) {
            // The end line is printed before the indent is restored, so it lines up with the start
            // line.
            println(endChar + "End of " + operation, operation)
            // The indent goes straight back to the value saved at start, whatever depth the
            // current thread is at now, which also discards levels from any operations opened
            // inside and never ended.
            currentIndent.set(Math.max(0, operations[operation].indent))
            return operations.remove(operation)
        } else {
            // An unknown or already-ended id only produces a debug warning, shown in debug mode
            // only, and the call returns null.
            return debug("WARNING: Attempted to end operation '${operation}' that was never started or already ended.")
        }
    }
    @SuppressWarnings('unused')
    static void debug(Object... objects) {
        // Each argument's toString becomes its own debug line.
        for(object in objects) {
            debug(object.toString())
        }
    }
    static void debug(String text) {
        // Debug output is dropped entirely unless Spaceport.inDebugMode is set.
        if(!Spaceport.inDebugMode) {
            return
        }

        // The first frame from a .groovy file other than this one names the caller; frames from
        // Java classes and from this file are skipped.
        def caller = Thread.currentThread().getStackTrace().find { 
            it.fileName?.contains('.groovy') && it?.fileName != "Command.groovy"
        }

        def callerString = "[RESET][BOLD][BYELLOW] ✚ ░[RESET]"
        // When no Groovy caller frame is found, only the marker is printed before the text.
        if (caller) {
            callerString = "[RESET][BOLD][BYELLOW] ✚ ░[RESET] (${caller.fileName}:${caller.lineNumber}) [BOLD][BLUE]${caller.methodName}[RESET] "      
        }
        println(callerString + text)
    }
    @SuppressWarnings('unused')
    static void success(String text) {
        def caller = Thread.currentThread().getStackTrace().find { 
            // Frames from Operation.groovy are skipped as well, so the reported location is past
            // both helper files.
            it.fileName?.contains('.groovy') && it?.fileName != "Command.groovy" && it?.fileName != "Operation.groovy"
        }
        def callerString = "[RESET][BOLD][BDGREEN] ✔ ░[RESET]"
        if (caller) {
            callerString = "[RESET][BOLD][BDGREEN] ✔ ░[RESET] (${caller.fileName}:${caller.lineNumber}) [BOLD][BLUE]${caller.methodName}[RESET] "      
        }
        println(callerString + text)
    }
    @SuppressWarnings('unused')
    static void error(String text) {
        def caller = Thread.currentThread().getStackTrace().find { 
            it.fileName?.contains('.groovy') && it?.fileName != "Command.groovy" && it?.fileName != "Operation.groovy"
        }
        // BELL is only in the fallback prefix, so the terminal bell sounds only when no Groovy
        // caller frame is found.
        def callerString = ansiControlCodes['BELL'] + "[RESET][BOLD][BDRED][BLINK] ✕ [RESET][BDRED][BOLD]░[RESET]"
        if (caller) {
            callerString = "[RESET][BOLD][BDRED][BLINK] ✕ [RESET][BDRED][BOLD]░[RESET] (${caller.fileName}:${caller.lineNumber}) [BOLD][BLUE]${caller.methodName}[RESET] "      
        }
        println(callerString + text)
    }
    
    /**
     * Printed once per indent level ahead of each line, drawing the vertical guide that joins an
     * operation's start and end lines.
     */
    static final String indentChar = "│ "
    static final String startChar = "\u250C\u2500\u2500\u2500\u2500\u2500\u2500 "
    static final String endChar =   "\u2514\u2500\u2500\u2500\u2500\u2500\u2500 "
    /**
     * Shared by all threads and keyed by id string, while currentIndent is per thread and starts
     * at 0, so each thread nests its own operations.
     */
    static def operations = new ConcurrentHashMap<String, Map>()
    static ThreadLocal<Integer> currentIndent = ThreadLocal.withInitial { 0 }

    /**
     * Maps each tag name to its SGR escape sequence; the keys are exactly the names that
     * applyColors accepts inside square brackets.
     */
    static def colorMap = [
        'RESET': '\u001B[0m',
        'BOLD': '\u001B[1m',
        'BOLD_OFF': '\u001B[22m',
        'DIM': '\u001B[2m',
        'DIM_OFF': '\u001B[22m',
        'ITALIC': '\u001B[3m',
        'ITALIC_OFF': '\u001B[23m',
        'UNDERLINE': '\u001B[4m',
        'UNDERLINE_OFF': '\u001B[24m',
        'BLINK': '\u001B[5m',
        'FAST_BLINK': '\u001B[6m',
        'BLINK_OFF': '\u001B[25m',
        'REVERSE': '\u001B[7m',
        'REVERSE_OFF': '\u001B[27m',
        'INVISIBLE': '\u001B[8m',
        'INVISIBLE_OFF': '\u001B[28m',
        'STRIKETHROUGH': '\u001B[9m',
        'STRIKETHROUGH_OFF': '\u001B[29m',
        'WHITE': '\u001B[37m',
        'MAGENTA': '\u001B[95m',
        'CYAN': '\u001B[96m', 
        'GRAY': '\u001B[97m',
        'GREY': '\u001B[97m',
        'BLACK': '\u001B[90m',
        'RED': '\u001B[91m',
        'GREEN': '\u001B[92m',
        'YELLOW': '\u001B[93m',
        'BLUE': '\u001B[94m',
        'DRED': '\u001B[31m',
        'DGREEN': '\u001B[32m',
        'DYELLOW': '\u001B[33m',
        'DBLUE': '\u001B[34m',
        'DMAGENTA': '\u001B[35m',
        'DCYAN': '\u001B[36m',
        'BBLACK': '\u001B[100m',
        'BRED': '\u001B[101m',
        'BGREEN': '\u001B[102m',
        'BYELLOW': '\u001B[103m',
        'BBLUE': '\u001B[104m',
        'BMAGENTA': '\u001B[105m',
        'BCYAN': '\u001B[106m',
        'BWHITE': '\u001B[107m',
        'BDMAGENTA': '\u001B[45m',
        'BDCYAN': '\u001B[46m',
        'BDWHITE': '\u001B[47m',
        'BDBLACK': '\u001B[40m',
        'BDRED': '\u001B[41m',
        'BDGREEN': '\u001B[42m',
        'BDYELLOW': '\u001B[43m',
        'BDBLUE': '\u001B[44m'
    ]
    /**
     * These names are not converted by print; they are either concatenated directly or turned into
     * codes through applyControlCodes.
     */
    static def ansiControlCodes = [
        'CLEAR_SCREEN': '\u001B[2J',
        'CLEAR_LINE': '\u001B[2K',
        'CLEAR_LINE_ABOVE': '\u001B[1K',
        'CLEAR_LINE_BELOW': '\u001B[0K',
        'CURSOR_UP': '\u001B[A',
        'CURSOR_DOWN': '\u001B[B',
        'CURSOR_RIGHT': '\u001B[C',
        'CURSOR_LEFT': '\u001B[D',
        'CURSOR_SAVE': '\u001B[s',
        'CURSOR_RESTORE': '\u001B[u',
        'CURSOR_POSITION': '\u001B[6n',
        'CURSOR_TO_BEGINNING': '\u001B[1G',
        'CURSOR_TO_END': '\u001B[999C',
        'SCROLL_UP': '\u001B[S',
        'SCROLL_DOWN': '\u001B[T',
        'CURSOR_HOME': '\u001B[H',
        'HIDE_CURSOR': '\u001B[?25l',
        'SHOW_CURSOR': '\u001B[?25h',
        'ERASE_SCREEN': '\u001B[3J',
        'ERASE_TO_END_OF_SCREEN': '\u001B[0J',
        'ERASE_FROM_START_OF_SCREEN': '\u001B[1J',
        'DISABLE_LINE_WRAP': '\u001B[7l',
        'ENABLE_LINE_WRAP': '\u001B[7h',
        'INSERT_LINE': '\u001B[L',
        'DELETE_LINE': '\u001B[M',
        'BELL': '\u0007'
    ]

    private static String applyColors(String text) {
        // The pattern is an alternation of every key wrapped in literal brackets, so only exact
        // uppercase names are replaced; "[ ]" and "[BOLD_OFF]" pass through without being mistaken
        // for a shorter tag.
        def regex = /\[(${colorMap.keySet().join('|')})\]/

        def formatted = text.replaceAll(regex) { match ->
            def colorName = match[1]
            return colorMap[colorName]
        }
        return formatted
    }

    /**
     * Prints every tag alone, then every ordered pair of different tags, so n tags give n*(n-1)
     * samples for comparing foreground and background mixes.
     */
    static void showColorCombinations() {
        colorMap.each { colorName, colorCode ->
            print("[RESET][${colorName}]${colorName}[RESET]")
        }
    
        def colorNames = colorMap.keySet().asList()

        for (int i = 0; i < colorNames.size(); i++) {
            for (int j = 0; j < colorNames.size(); j++) {
                if (i != j) {
                    String combination = "${colorNames[i]}+${colorNames[j]}"
                    String coloredMessage = "[RESET][${colorNames[i]}][${colorNames[j]}] ${combination} [RESET]"
                    print(coloredMessage)
                }
            }
        }
    }
    
    @SuppressWarnings('unused')
    static String applyControlCodes(String text) {
        // Uses the same bracket pattern for control-code names; print does not call this, so
        // callers apply it themselves.
        def regex = /\[(${ansiControlCodes.keySet().join('|')})\]/

        def formatted = text.replaceAll(regex) { match ->
            def codeName = match[1]
            return ansiControlCodes[codeName]
        }
        return formatted
    }
  
}
