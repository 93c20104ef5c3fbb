// Stand-in for the host platform's API (not part of the product): the kind of a message.
package kd.bos.form;

public enum MessageTypes {
    Default
}
