/*
 * ArrayAdapter that lists SportsChannelData entries by channel name in list_item_customdialog
 * rows, reusing rows through a ViewHolder kept in the view tag. getView writes the name in blue
 * and hides the category image. setDrawals still picks that image's background by matching the
 * name against thirteen sport names, and any other name gets the "others" drawable.
 */
package code.magic.streamlive.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.models.SportsChannelData;

import java.util.ArrayList;

public class CustomDialogAdapter extends ArrayAdapter<SportsChannelData> {

	Context ctx;
	LayoutInflater inflater;
	/**
	 * The same list given to the superclass; getView reads items from it by position.
	 */
	ArrayList<SportsChannelData> list;

	public CustomDialogAdapter(Context context, int resource,
			ArrayList<SportsChannelData> objects) {

		super(context, resource, objects);

		ctx = context;
		list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position outside the list throws here.
		SportsChannelData item = list.get(position);

		ViewHolder holder;

		// A row is inflated only when there is no view to reuse; its child views are found once
		// and cached in the holder stored as the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout_* attributes on the layout's root are not applied.
			convertView = inflater.inflate(R.layout.list_item_customdialog,
					null);

			holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
			holder.catIV = (ImageView) convertView.findViewById(R.id.catIV);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden on every bind; a reused row therefore never shows a leftover image.
		holder.catIV.setVisibility(View.GONE);
		holder.nameTV.setText(item.channelName);
		holder.nameTV.setTextColor(Color.BLUE);

		// The background is set even though the image was just hidden, so a row shows only the
		// name.
		setDrawals(holder.catIV, item.channelName);

		return convertView;
	}

	/**
	 * Picks a sport drawable by an exact, case-sensitive match on the name: "Soccer" gets soccer,
	 * while "soccer" or "Soccer " falls through to others. A null name throws. Every branch uses
	 * setBackgroundDrawable below API 16 (JELLY_BEAN), where setBackground does not exist, and
	 * setBackground from 16 upward.
	 */
	public void setDrawals(ImageView catIV, String item) {

		int sdk = android.os.Build.VERSION.SDK_INT;

		if (item.contentEquals("Soccer")) {
			// Pre-API-16 path; each later branch repeats this split.
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.soccer));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.soccer));
			}
		} else if (item.contentEquals("Baseball")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.baseball));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.baseball));
			}
		} else if (item.contentEquals("Boxing")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.boxing));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.boxing));
			}
		} else if (item.contentEquals("Cricket")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.cricket));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.cricket));
			}
		} else if (item.contentEquals("Darts")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.darts));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.darts));
			}
		} else if (item.contentEquals("Golf")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.golf));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.golf));
			}
		} else if (item.contentEquals("Hockey")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.hockey));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.hockey));
			}
		} else if (item.contentEquals("Motor")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.motor));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.motor));
			}
		} else if (item.contentEquals("Racing")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.racing));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.racing));
			}
		} else if (item.contentEquals("Tennis")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.tennis));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.tennis));
			}
		} else if (item.contentEquals("Wrestling")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.wrestling));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.wrestling));
			}
		} else if (item.contentEquals("Basketball")) {
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.basketball));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.basketball));
			}
		} else if (item.contentEquals("Football")) {
			// "Football" has its own drawable, separate from "Soccer".
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.football));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.football));
			}
		} else {
			// Every name matching none of the thirteen sports gets the generic others drawable.
			if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				catIV.setBackgroundDrawable(ctx.getResources().getDrawable(
						R.drawable.others));
			} else {
				catIV.setBackground(ctx.getResources().getDrawable(
						R.drawable.others));
			}
		}
	}

	/**
	 * Caches the two child views of a row so reused rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView nameTV;
		public ImageView catIV;
	}

}
