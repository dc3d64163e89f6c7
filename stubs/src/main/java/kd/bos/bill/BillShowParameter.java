// Stand-in for the host platform's parameters of a bill form to show (a form whose metadata says "bill": true).
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
