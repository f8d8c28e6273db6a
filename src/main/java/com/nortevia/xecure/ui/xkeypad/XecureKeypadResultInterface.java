/*
 * Contract through which XecureKeypadUtil delivers a field's bytes by index, then asks the
 * activity to continue.
 */
package com.nortevia.xecure.ui.xkeypad;

public interface XecureKeypadResultInterface {
  abstract void setXecureKeypadResult(int index, byte[] result);
  abstract void doNext();
}
