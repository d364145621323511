package app.dialer;

import com.rallevo.callyzerbiz.Widget.HeaderItemDecoration;

/**
 * Implements HeaderProvider with an empty body and no methods of its own.
 */
class EmptyItemCallback implements HeaderItemDecoration.HeaderProvider {
}
