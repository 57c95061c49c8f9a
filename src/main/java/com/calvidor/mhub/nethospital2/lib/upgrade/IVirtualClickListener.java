/*
 * Parameterless callback interface that the install dialog invokes for a button press.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

/**
 * 升级对话框按钮的点击
 */
public interface IVirtualClickListener {
    void onClick();
}
