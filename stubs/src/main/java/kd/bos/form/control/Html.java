// Stand-in for the platform's html control (the platform spells its setter setConent).
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public Html(String key) {
        super(key);
    }

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
