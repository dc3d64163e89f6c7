// Stand-in for the host platform's operation column of an entry grid (a control of type "operationcolumn").
package kd.bos.form.control;

public class OperationColumn extends Control {
}
