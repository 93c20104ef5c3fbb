// Stand-in for the host platform's API (not part of the product): a button.
package kd.bos.form.control;

public class Button extends Control {
}
