/*
 * Shows a full-screen, untitled dialog whose layout holds a WebView, a wait panel and two buttons.
 * After construction, callers set the button listeners and call loadAgreement. The wait panel
 * covers the WebView until the page finishes; then the WebView is revealed and any loading dialog
 * is closed. The button lookups and the page load assume the layout passed in defines the matching
 * view ids.
 */
package app.log;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvazo.gumione.R;

public class AgreementDialog extends Dialog
{

	private Context context;

	/**
	 * The layout is passed to setContentView.
	 */
	public AgreementDialog(Context context, int layoutId)
	{
		super(context);
		this.context = context;
		// Must run before setContentView, since a window feature cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try
		{
			setContentView(layoutId);
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			WindowManager.LayoutParams wlp = getWindow().getAttributes();
			wlp.windowAnimations = R.style.alertAnim;
			// A transparent background lets the layout's own background fill the match-parent
			// window.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		} catch (Exception e)
		{
			// If inflating or sizing fails, the dialog is dismissed instead of being shown half
			// built.
			dismiss();
		}
	}

	public void loadAgreement(String url)
	{
		final RelativeLayout waitLayout = (RelativeLayout) this.findViewById(R.id.layout_Wait);
		final WebView agreeWeb = (WebView) this.findViewById(R.id.web_Agree);
		waitLayout.setVisibility(View.VISIBLE);
		agreeWeb.setVisibility(View.GONE);

		agreeWeb.clearHistory();
		agreeWeb.clearCache(true);
		agreeWeb.getSettings().setJavaScriptEnabled(true);
		agreeWeb.getSettings().setBuiltInZoomControls(false);
		agreeWeb.getSettings().setSupportZoom(false);
		// With no cache, each call fetches the page again rather than showing an old copy.
		agreeWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		agreeWeb.getSettings().setAppCacheEnabled(false);
		agreeWeb.setBackgroundColor(0xffffffff);
		agreeWeb.setVerticalScrollBarEnabled(false);
		agreeWeb.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				LoadingDialog.dismissAll();
				waitLayout.setVisibility(View.GONE);
				agreeWeb.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links open in this same WebView instead of an outside browser, and returning
				// true stops the default handling.
				view.loadUrl(url);
				return true;
			}
		});
		agreeWeb.loadUrl(url);
	}

	public void setRightButtonListener(final DialogInterface.OnClickListener rightButton)
	{
		Button btn_Right = (Button) this.findViewById(R.id.btn_right);
		btn_Right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null listener makes the button simply cancel the dialog. Otherwise the
				// listener receives the button's view id as the which argument and decides whether
				// to dismiss.
				if (rightButton == null)
				{
					cancel();
					return;
				}
				rightButton.onClick(AgreementDialog.this, R.id.btn_right);
			}
		});

	}

	public void setLeftButtonListener(final DialogInterface.OnClickListener leftButton)
	{
		Button btn_Left = (Button) this.findViewById(R.id.btn_left);

		btn_Left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (leftButton == null)
				{
					cancel();
					return;
				}
				leftButton.onClick(AgreementDialog.this, R.id.btn_left);
			}
		});


	}

}
