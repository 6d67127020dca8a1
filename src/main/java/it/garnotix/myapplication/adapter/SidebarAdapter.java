package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.images_utils.ImagesUtil;

/**
 * Row 0 is always the header. Rows 1 to navTitles.length map to navTitles shifted by one, so the
 * count is navTitles.length + 1.
 */
public class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.SidebarAdapterViewHolder> {

	private static final int VIEW_HOLDER_TYPE_HEADER = 0;
	private static final int VIEW_HOLDER_TYPE_ITEM = 1;
	private static final int HEADER_POSITION = 0;

	private final String[] navTitles;
	private final OnItemClickListener clickListener;

	public SidebarAdapter(String[] navTitles, OnItemClickListener clickListener) {
		this.navTitles = navTitles;
		this.clickListener = clickListener;
	}

	/**
	 * Publicly updates the Header only.
	 */
	public void notifyHeaderChanged() {
		// Rebinds only row 0, so performHeaderSetup reads the stored photo and names again. Item
		// rows are left untouched.
		this.notifyItemChanged(HEADER_POSITION);
	}

	@NonNull
	@Override
	public SidebarAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v;
		if (viewType == VIEW_HOLDER_TYPE_ITEM) {
			// Creating a layout from our XML rows.
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_item, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_header, parent, false);
		}
		return new SidebarAdapterViewHolder(v, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull SidebarAdapterViewHolder holder, int position) {
		// holderId equals the viewType passed to the constructor, so it matches getItemViewType
		// for this position.
		if (holder.holderId == VIEW_HOLDER_TYPE_ITEM) {
			// Binding strings title and icon from arrays and drawables.
			holder.setTitle(navTitles[position - 1]);

			int iconRes = 0;
			// Icons follow the position, not the title text. Any position other than 1 to 5 leaves
			// iconRes at 0.
			switch (position) {
				case 1:
					iconRes = R.drawable.ic_sidebar_profile;
					break;
				case 2:
					iconRes = R.drawable.ic_sidebar_messages;
					break;
				case 3:
					iconRes = R.drawable.ic_sidebar_info;
					break;
				case 4:
					iconRes = R.drawable.ic_sidebar_sync;
					break;
				case 5:
					iconRes = R.drawable.ic_sidebar_logout;
					break;
			}
			holder.setIcon(iconRes);
			// Enable the click listener to let the user interact with the item.
			holder.enableClickListener();
		} else {
			// Perform the setup of the header which only shows the image and the user's info.
			holder.performHeaderSetup();
		}
	}

	@Override
	public int getItemCount() {
		// Number of items plus the header.
		return navTitles.length + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return (position == HEADER_POSITION) ? VIEW_HOLDER_TYPE_HEADER : VIEW_HOLDER_TYPE_ITEM;
	}

	public interface OnItemClickListener {
		void onClick(int index);
	}

	class SidebarAdapterViewHolder extends RecyclerView.ViewHolder {

		private AppCompatTextView textView;
		private AppCompatImageView imageView;
		private LinearLayout linearLayout;
		int holderId;

		SidebarAdapterViewHolder(View itemView, int viewType) {
			super(itemView);

			if (viewType == VIEW_HOLDER_TYPE_ITEM) {
				// Initialising the LinearLayout and TextView instances from the items...
				linearLayout = itemView.findViewById(R.id.rowId);
				// ...The text's TextView...
				textView = itemView.findViewById(R.id.rowText);
				// and the icon's ImageView.
				imageView = itemView.findViewById(R.id.rowIcon);
				holderId = VIEW_HOLDER_TYPE_ITEM;
			} else {
				// The header row has no item views to bind.
				holderId = VIEW_HOLDER_TYPE_HEADER;
			}
		}

		void setTitle(String title) {
			textView.setText(title);
		}

		void setIcon(int iconRes) {
			imageView.setImageResource(iconRes);
		}

		void enableClickListener() {
			// The position is read when the click happens and includes the header offset, so the
			// first item reports 1, not 0.
			linearLayout.setOnClickListener(v -> clickListener.onClick(getAdapterPosition()));
		}

		void performHeaderSetup() {
			/* HEADER SECTION */
			ImageView headerImageView = itemView.findViewById(R.id.sidebar_header_image_view);

			/* HEADER IMAGE REDRAW */
			SharedPreferences sharedPreferences = itemView.getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
			String photoURL = sharedPreferences.getString("userPhoto", null);
			// A null or empty URL hides the image view, as the layout starts it, so no image is
			// requested and an earlier photo is not left on show.
			if (!TextUtils.isEmpty(photoURL)) {
				headerImageView.setVisibility(View.VISIBLE);
				ImagesUtil.updateImageView(photoURL, headerImageView, 70, 70);
			} else {
				headerImageView.setVisibility(View.GONE);
			}

			AppCompatTextView nameView = itemView.findViewById(R.id.nameAutoscaleTextView);
			AppCompatTextView surnameView = itemView.findViewById(R.id.surnameAutoscaleTextView);
			String first = sharedPreferences.getString("firstName", null);
			String last = sharedPreferences.getString("lastName", null);
			// Either name is null when its key was never stored.
			nameView.setText(first);
			surnameView.setText(last);
		}
	}

}
