/*
 * Home screen with four image buttons over a scaled-down background image. initViews wires every
 * icon to this fragment's onClick. onClick either builds a new content fragment and swaps it into
 * main_content with a push animation, or, for commentary, opens an external address. A label is
 * shown only when the session is in UAT mode.
 */
package app.info;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.server.ServerSession;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;

import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

	private View rootView;

	private ImageView loginIcon;
	private ImageView aboutUsIcon;
	private ImageView promotionIcon;
	private ImageView commentaryIcon;

	@Override
	public void onMessage(Message message) {
	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteItems) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.home, null);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view) {
		loginIcon = (ImageView) view.findViewById(R.id.home_login);
		aboutUsIcon = (ImageView) view.findViewById(R.id.home_aboutus);
		promotionIcon = (ImageView) view.findViewById(R.id.home_promotion);
		commentaryIcon = view.findViewById(R.id.home_commentary);

		BitmapDrawable background = loadBackgroundDrawable();
		// The background is set on rootView, which onCreateView assigns before calling initViews,
		// so the order of those two steps matters.
		rootView.setBackgroundDrawable(background);

		loginIcon.setOnClickListener(this);
		aboutUsIcon.setOnClickListener(this);
		promotionIcon.setOnClickListener(this);
		commentaryIcon.setOnClickListener(this);
		
		view.findViewById(R.id.tv_quote_mode).setVisibility(ServerSession.isUat ? View.VISIBLE : View.GONE);
	}

	/**
	 * Decodes the login background at half width and half height (inSampleSize 2, so a quarter of
	 * the pixels) to cut memory, then wraps it with the app resources so density scaling applies.
	 */
	private BitmapDrawable loadBackgroundDrawable() {
		BitmapDrawable background = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inSampleSize = 2;
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(MQS.appResources, R.drawable.login_background, options);
		background = new BitmapDrawable(MQS.appResources, backgroundBitmap);
		return background;
	}

	@Override
	public void onClick(View v) {
		// Stays null unless a case creates a fragment, which the check at the end relies on.
		RefreshContentFragment target = null;
		switch (v.getId()) {

			case R.id.home_login:
				target = new LoginFragment();
				break;
			

			case R.id.home_aboutus:
				target = new AboutUsFragment();
				break;

			case R.id.home_promotion:
				target = new PromotionFragment();
				break;
			case R.id.home_commentary:
				// Opens the commentary address from string resources with a VIEW intent. target stays
				// null, so no fragment is replaced.
				MQS.mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.commentary))));
				break;
		}

		
		// Only fragment-producing cases reach the replacement; each click creates a new fragment
		// instance.
		if(target != null){
			MQS.replaceFragmentWithAnim(MQS.mainActivity, R.id.main_content, target, R.anim.push_right_in, R.anim.push_left_out);
		}
		
	}
}
