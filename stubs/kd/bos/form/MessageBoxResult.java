// Stand-in for the host platform's API (not part of the product): the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
