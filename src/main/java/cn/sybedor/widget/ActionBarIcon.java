/*
 * Passed to ActionBar.setType, which picks the left drawable from it.
 */
package cn.sybedor.widget;

/**
 * What the action bar shows at its left: the logo (click -1), the back icon (click -2) or
 * nothing. A null type hides the whole bar.
 */
public enum ActionBarIcon {
    Logo, Back, Empty
}
