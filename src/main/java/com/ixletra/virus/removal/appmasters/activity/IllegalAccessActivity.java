/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.ixletra.virus.removal.appmasters.activity;

public class IllegalAccessActivity extends BaseActivity{

}
