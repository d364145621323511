/*
 * Hosts a WebView that loads a fixed FAQ page with JavaScript enabled. Links containing "mailto:"
 * are handed to an email app, and all other links load inside the WebView.
 */
package app.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;

public class FaqFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_faq, viewGroup, false);

        bindWebView(view);

        webView.setWebViewClient(new MailtoLinkClient(getActivity()));

        enableJavaScript();

        openUrl("https://www.app-support.example/faq.html");

        return view;
    }

    private void bindWebView(View view) {
        webView = view.findViewById(R.id.webview1);
    }

    private void enableJavaScript() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    private void openUrl(String url) {
        webView.loadUrl(url);
    }

    private class MailtoLinkClient extends WebViewClient {
        Context context;

        MailtoLinkClient(Context cont) {
            context = cont;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String myMessage = "url >>" + url;

            // The text between the first and second colon becomes the recipient, so
            // "mailto:name@host" gives "name@host".
            if (url.contains("mailto:")) {
                try {
                    String[] sUrl = url.split(":");
                    String emailID = sUrl[1];

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailID});

                    // Checking resolveActivity first avoids a failed start when no app handles
                    // SENDTO; a toast is shown in that case.
                    if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(emailIntent);
                    } else {
                        Toast.makeText(context, "No email client found.", Toast.LENGTH_SHORT).show();
                    }

                    // Returning true, including after an error, stops the WebView from loading the
                    // mailto link itself, while false for other links lets it load them.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
