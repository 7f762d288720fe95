package cn.sybedor.widget;

/**
 * An icon item; the screens give it the search or new-folder icon.
 */
public class SearchAction extends ActionBarItem {
}
