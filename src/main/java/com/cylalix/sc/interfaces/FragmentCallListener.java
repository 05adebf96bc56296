/*
 * A callback pair, each method taking an int position, for fragment-to-host calls.
 */
package com.cylalix.sc.interfaces;

public interface FragmentCallListener {
         public void transfermsg(int position);
         public void setMessage(int position);

}
