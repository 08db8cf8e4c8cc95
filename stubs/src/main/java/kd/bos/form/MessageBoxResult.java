// Stand-in for the platform's confirm box answers (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
