/*
 * Holds a nested ViewStub whose getView throws NullPointerException on every call.
 */
package app.ui.view;

import android.view.View;

public interface ViewProvider {

   public static class ViewStub{

      public View getView(){

         throw null;

     }

   }
}
