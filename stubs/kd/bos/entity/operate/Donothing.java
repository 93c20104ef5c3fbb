// Stand-in for the host platform's API (not part of the product): an operation that does nothing
// but raise its events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
