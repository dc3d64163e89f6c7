// Stand-in for the host platform's base of clickable controls (buttons).
package kd.bos.form.control;

public class Vector extends Control {
}
