// Stand-in for the host platform's parameters of a base-data form to show.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
