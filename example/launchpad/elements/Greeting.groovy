import spaceport.launchpad.element.Element

class Greeting implements Element {
    String prerender(String body, Map<String, String> attributes) {
        "<b>Hello, ${attributes.name}!</b> ${body}"
    }
}
