/*
 * Watches a directory tree and hands each file creation, deletion or modification to a caller's
 * closure. The constructor registers every existing directory under the start path with one
 * WatchService, then starts a background thread that runs watch(). A static list holds every
 * Beacon so the deinit alert can stop them all.
 */
package spaceport.engineering

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

import spaceport.bridge.Command
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result

class Beacon {

    static List<Beacon> watchers = []

    private WatchService watcher
    public Map<WatchKey,Path> keys = [:]
    private Closure action
    private boolean done = false

    Beacon(final Path dir, Closure action) throws IOException {
        Command.debug("Starting Scanner for " + dir.toString())
        watcher = FileSystems.getDefault().newWatchService()
        this.keys = new ConcurrentHashMap<WatchKey, Path>()
        try { scan(dir) } catch (Exception e) { watcher.close(); throw e }
        // The action is set before the thread starts, so watch() never calls a null closure.
        this.action = action
        Thread.start { watch() }
        Beacon.watchers.add(this)
    }

    @Alert("on deinitialized")
    static def _deinit(final Result result) {
        // Returns null when no Beacons exist; otherwise it stops each one, and the list is never
        // emptied.
        return watchers.isEmpty() ? null : watchers.each {Beacon watcher -> watcher.stop()}
    }

    @SuppressWarnings("unchecked")
    static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>)event
    }

    private void scan(final Path start) throws IOException {
        if(!Files.exists(start)) {
            throw new IllegalArgumentException("Path: ${start} does not exist.")
        } else {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Each directory in the tree, the start path included, gets its own key,
                    // recorded so events can be traced back to it.
                    WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY)
                    keys.put(key, dir)
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }

    private void watch() {
        while (!done) {
            WatchKey key
            try {
                // take() blocks until a key has events; stop() closes the service, which makes it
                // throw and ends this thread.
                key = watcher.take()
            } catch (InterruptedException x) {
                return
            } catch (ClosedWatchServiceException y) {
                return
            }

            Path dir = keys.get(key)
            if (dir == null) {
                continue
            }

            for (WatchEvent<?> event in key.pollEvents()) {
                WatchEvent.Kind kind = event.kind()
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue
                }

                // Context for directory entry event is the file name of entry
                WatchEvent<Path> ev = cast(event)
                Path name = ev.context()
                // The name is resolved against the registered directory, e.g. /a with b.txt gives
                // /a/b.txt.
                Path child = dir.resolve(name)
                // A directory made after the start is watched from now on
                if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) scan(child)
                action(child, kind)
            }

            // reset() re-arms the key; it fails once the directory is gone or the key was
            // cancelled.
            boolean valid = key.reset()
            if (!valid) {
                keys.remove(key)
                if (keys.isEmpty()) {
                    break
                }
            }
        }
    }

    void stop() {
        if(keys!=null) {
            for(def key in keys.keySet()) {
                if(key!=null) {
                    key.cancel()
                }
            }
        }
        // The flag alone cannot wake a thread blocked in take(); the close below does.
        done = true
        if(watcher!=null) {
            try {
                watcher.close()
            } catch(IOException e) {
                e.printStackTrace()
            }
        }
    }
}
