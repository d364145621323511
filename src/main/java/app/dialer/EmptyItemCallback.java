package app.dialer;

import com.rallevo.callyzerbiz.Widget.HeaderItemDecoration;

/**
 * A HeaderProvider for which no row starts a section, so a list decorated with it shows no headers.
 */
class EmptyItemCallback implements HeaderItemDecoration.HeaderProvider {
    @Override
    public boolean isHeaderPosition(int position) {
        return false;
    }

    @Override
    public CharSequence getHeaderText(int position) {
        return "";
    }
}
