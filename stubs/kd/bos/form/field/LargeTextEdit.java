// Stand-in for the host platform's API (not part of the product): the edit control of a large text, whose full text is kept in a tag field.
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
