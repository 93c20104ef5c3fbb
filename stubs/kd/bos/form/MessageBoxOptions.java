// Stand-in for the host platform's API (not part of the product): the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
