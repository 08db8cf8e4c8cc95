// Stand-in for the platform's confirm box buttons.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
