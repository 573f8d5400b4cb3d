/*
 * Declares one method through which a view reports its header size.
 */
package net.obdemex.sg.ui.wigets;

public interface HeaderedView {
    public int getHeaderSize();
}
