/*
 * Click listener whose mode picks the action: mode 0 runs target as a Runnable, and any other mode
 * dismisses it as a Dialog, so target must match mode or the cast fails.
 */
package cn.quasabex.mobile;

import android.app.Dialog;
import android.view.View;

/** 点击时执行一段逻辑，或关闭弹窗。 */
public final class RunOrDismissListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public RunOrDismissListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: ((Runnable) target).run(); break;
            default: ((Dialog) target).dismiss(); break;
        }
    }
}
