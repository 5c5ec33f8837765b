/*
 * Supplies a SubsDialog.OnChanged callback whose onChanged does nothing.
 */
package com.jalrizo.app;

class MainActivity$31$1$1 implements SubsDialog.OnChanged {
   final MainActivity$31$1 runner;

   MainActivity$31$1$1(MainActivity$31$1 runner) {
      this.runner = runner;
   }

   public void onChanged() {
   }
}
