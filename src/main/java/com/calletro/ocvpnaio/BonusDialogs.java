/*
 * Builds the dialogs for showing, copying and sharing a bonus code. The code dialog copies the
 * code to the clipboard and then opens a share dialog. That dialog either opens the store or sends
 * the code text through the system share sheet, logging each choice through ServerApi. All text
 * views use the typeface from AppManager.instance, which must be set before any dialog is built.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dreamarr.oio.org.R;

public class BonusDialogs {

	/**
	 * A null or empty code hides the value and its icon. The copy button is still shown, but it
	 * then only dismisses the dialog. The returned dialog is not shown; the caller must call
	 * show().
	 */
	public static AlertDialog createBonusCodeDialog(final Context context, String title, final String code) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setCancelable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_bonus_code, null);
		TextView bonusCodeValue = (TextView) view.findViewById(R.id.bonusCodeValue);
		ImageView bonusCodeIcon = (ImageView)view.findViewById(R.id.bonusCodeIcon);
		boolean codeEmpty = false;
		if(code == null || code.equals("")) {
			codeEmpty = true;
		}
		if(codeEmpty) {
			bonusCodeValue.setVisibility(View.GONE);
			bonusCodeIcon.setVisibility(View.GONE);
		} else {
			bonusCodeValue.setTypeface(AppManager.instance.getTypeface());
			bonusCodeValue.setText(code);
			bonusCodeValue.setVisibility(View.VISIBLE);
			bonusCodeIcon.setVisibility(View.VISIBLE);
		}
		((TextView)view.findViewById(R.id.bonusCodeInfo)).setTypeface(AppManager.instance.getTypeface());
		((TextView)view.findViewById(R.id.bonusInfo1)).setTypeface(AppManager.instance.getTypeface());
		((TextView)view.findViewById(R.id.bonusInfo2)).setTypeface(AppManager.instance.getTypeface());
		((TextView)view.findViewById(R.id.bonusInfo3)).setTypeface(AppManager.instance.getTypeface());
		b.setView(view);
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// The flag is copied into a final local because the click listener can only capture final
		// variables.
		final boolean emptyCode = codeEmpty;
		b.setPositiveButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!emptyCode) {
					copyBonusCodeAndShare(context, code);
				}
			}
		});
		return b.create();
	}
	
	public static AlertDialog createReceiveBonusDialog(final Context context, final String code) {
		return createBonusCodeDialog(context, context.getString(R.string.receive_bonus_title), code);
	}
	
	/**
	 * Copies the code under the bonus code label, confirms with a toast, and then opens the share
	 * dialog for the same code.
	 */
	public static void copyBonusCodeAndShare(final Context context, final String code) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText(context.getString(R.string.bonus_code_title), code);
		clipboard.setPrimaryClip(clipData);
		Toast.makeText(context, context.getString(R.string.bonus_copy_success), Toast.LENGTH_SHORT).show();
		createShareDialog(context, context.getString(R.string.share), code).show();
	}

	public static AlertDialog createPromoDialog(final Context context) {
		// Uses the global AppManager.bonusCode, so the dialog hides the code part when that value
		// is null or empty.
		return createBonusCodeDialog(context, context.getString(R.string.bonus_code_promo_title), AppManager.bonusCode);
	}
	
	/**
	 * A non-blank server-supplied "shareText" template replaces the built-in share_text resource.
	 * The app_name and bonus_code placeholders are filled in either case before the text goes to
	 * the chooser.
	 */
	public static void shareBonusCode(final Context context, final String code) {
		String shareText = AppManager.instance.getI18n("shareText");
		String textTemplate;
		if(shareText == null || shareText.trim().equals("")) {
			textTemplate = context.getString(R.string.share_text);
		} else {
			textTemplate = shareText;
		}
		textTemplate = AppManager.fillTemplate(textTemplate, "app_name", context.getString(R.string.app_name));
		textTemplate = AppManager.fillTemplate(textTemplate, "bonus_code", code);
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_TEXT, textTemplate);
	    intent.setType("text/plain");
	    context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share)));
		ServerApi.logShare("direct");
	}
	
	/**
	 * The title argument is not applied to this dialog. Both buttons are plain views inside the
	 * layout, so clicking them does not dismiss the dialog; only cancelling closes it.
	 */
	public static AlertDialog createShareDialog(final Context context, String title, final String code) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_share, null);
		Button shareToMarketButton = (Button) view.findViewById(R.id.shareToMarketButton);
		shareToMarketButton.setTypeface(AppManager.instance.getTypeface());
		shareToMarketButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new StoreLauncher(context, false).launch();
				// Store sharing is logged as "store". Direct sharing is logged as "direct" inside
				// shareBonusCode.
				ServerApi.logShare("store");
			}
		});
		Button shareDirectly = (Button) view.findViewById(R.id.shareDirectlyButton);
		shareDirectly.setTypeface(AppManager.instance.getTypeface());
		shareDirectly.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareBonusCode(context, code);
			}
		});
		b.setView(view);
		return b.create();
	}
}
