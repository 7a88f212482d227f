/*
 * A shop entry view that inflates its own layout, reads its title and description from XML
 * attributes, and shows one of four status controls chosen by setState. The product ID, sound bank
 * ID and granted-access IDs are stored only for callers to read back. Clicks on the row, the
 * price, the download button or the installed label all reach one registered listener, which
 * receives the ShopItem itself.
 */
package com.selnemex.infinitepads.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnemex.infinitepads.R;

import java.util.ArrayList;
import java.util.List;

/*
ShopItem is a single item in the shop.
 */
public class ShopItem extends ConstraintLayout
{

	/**
	 * Each state shows exactly one of the price, download button, progress bar or installed label
	 * and hides the other three.
	 */
	public enum ShopItemState
	{
		Purchasable,  /* item requires purchase */
		Downloadable, /* user has access but bundle isn't downloaded */
		Downloading,  /* bundle is currently downloading */
		Installed     /* bundle is installed and ready to be used */
	}

	// views:
	private ViewGroup mLayout;
	private TextView mTvTitle;
	private TextView mTvDescription;
	private TextView mTvPrice;
	private ImageButton mIbDownload;
	private ProgressBar mProgressBar;
	private TextView mTvInstalled;

	/**
	 * Purchase product ID of this item.
	 */
	private String mProductId;

	/**
	 * SoundBank identifier of this item.
	 */
	private String mSoundBankId;

	/**
	 * List of IDs of SoundBanks this item grants access to.
	 */
	private List<String> mIdsGrantAccess = new ArrayList<>();

	/**
	 * mTitle and mDescription start from XML attributes and are replaced by the setters.
	 */
	private String mTitle;
	private String mDescription;
	private ShopItemState mState;

	/**
	 * Listener that notifies when the user clicks on this ShopItem
	 */
	private OnShopItemClickListener mListener;

	public void setOnShopItemClickListener(OnShopItemClickListener listener)
	{
		mListener = listener;
	}


	/**
	 * Attributes are read before the layout is inflated. The TypedArray is recycled in finally, so
	 * it is released even if reading throws.
	 */
	public ShopItem(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		// get stuff that gets set using XML:
		TypedArray ta = context
				.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.ShopItem, 0, 0);
		try {
			mTitle = ta.getString(R.styleable.ShopItem_shopItemTitle);
			mDescription = ta.getString(R.styleable.ShopItem_shopItemDescription);
		} finally {
			ta.recycle();
		}

		// inflate view layout:
		View root = LayoutInflater.from(context).inflate(R.layout.view_shop_item, this);

		// initialize views:
		mLayout = root.findViewById(R.id.view_shop_item_layout);
		// The layout is inflated into this view, so these lookups find children of the ShopItem.
		mTvTitle = root.findViewById(R.id.view_shop_item_tv_title);
		mTvDescription = root.findViewById(R.id.view_shop_item_tv_description);
		mTvPrice = root.findViewById(R.id.view_shop_item_tv_price);
		mIbDownload = root.findViewById(R.id.view_shop_item_ib_download);
		mProgressBar = root.findViewById(R.id.view_shop_item_progress_bar);
		mTvInstalled = root.findViewById(R.id.view_shop_item_tv_installed);

		// set initial values:
		mLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onShopItemClick(view);
			}
		});
		// The price, download and installed views get their own handlers as well, so a tap on any
		// of them runs the same callback as a tap on the row.
		mTvPrice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onShopItemClick(view);
			}
		});
		mIbDownload.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onShopItemClick(view);
			}
		});
		mTvInstalled.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onShopItemClick(view);
			}
		});
		// New items start as Purchasable with the XML text. The state has to be set here so that
		// only the price is visible at first.
		setTitle(mTitle);
		setDescription(mDescription);
		setState(ShopItemState.Purchasable);
	}

	public void setProductId(String productId)
	{
		mProductId = productId;
	}

	public String getProductId()
	{
		return mProductId;
	}

	/**
	 * Duplicates are kept, because the list does not filter them.
	 */
	public void addIdGrantAccess(String id)
	{
		mIdsGrantAccess.add(id);
	}

	public List<String> getIdsGrantAccess()
	{
		// The internal list is returned itself, so changes made by a caller also change this
		// item's list.
		return mIdsGrantAccess;
	}

	public void setTitle(String title)
	{
		mTitle = title;
		mTvTitle.setText(title);
		// The view is redrawn and laid out again, because new text can change its size.
		invalidate();
		requestLayout();
	}

	public void setDescription(String description)
	{
		mDescription = description;
		mTvDescription.setText(description);
		invalidate();
		requestLayout();
	}

	public void setState(ShopItemState state)
	{
		mState = state;

		// The -1 values are overwritten by every case of the enum before use.
		int visibilityPrice = -1;
		int visibilityDownload = -1;
		int visibilityProgressBar = -1;
		int visibilityInstalled = -1;
		switch (mState) {
			case Purchasable: {
				visibilityPrice = VISIBLE;
				visibilityDownload = GONE;
				visibilityProgressBar = GONE;
				visibilityInstalled = GONE;
				break;
			}
			case Downloadable: {
				visibilityPrice = GONE;
				visibilityDownload = VISIBLE;
				visibilityProgressBar = GONE;
				visibilityInstalled = GONE;
				break;
			}
			case Downloading: {
				visibilityPrice = GONE;
				visibilityDownload = GONE;
				visibilityProgressBar = VISIBLE;
				visibilityInstalled = GONE;
				break;
			}
			case Installed: {
				visibilityPrice = GONE;
				visibilityDownload = GONE;
				visibilityProgressBar = GONE;
				visibilityInstalled = VISIBLE;
				break;
			}
		}
		// All four visibilities are applied together, so switching states never leaves two
		// controls showing.
		mTvPrice.setVisibility(visibilityPrice);
		mIbDownload.setVisibility(visibilityDownload);
		mProgressBar.setVisibility(visibilityProgressBar);
		mTvInstalled.setVisibility(visibilityInstalled);
		invalidate();
		requestLayout();
	}

	public ShopItemState getState()
	{
		return mState;
	}

	public void setSoundBankId(String id)
	{
		mSoundBankId = id;
	}

	public String getSoundBankId()
	{
		return mSoundBankId;
	}

	public void setPriceText(String priceText)
	{
		mTvPrice.setText(priceText);
		invalidate();
		requestLayout();
	}

	public void setProgress(int progress)
	{
		mProgressBar.setProgress(progress);
	}

	private void onShopItemClick(View view)
	{
		// Without a listener, clicks are ignored.
		if (mListener != null) {
			// let implementor do their own thing:
			mListener.onShopItemClick(this);
		}
	}

	/**
	 * Implementors of this interface will be called via onShopItemClick() exactly when
	 * this ShopItem is clicked on by the user.
	 */
	public interface OnShopItemClickListener
	{

		/**
		 * The argument is the ShopItem, not the child view that was tapped.
		 */
		void onShopItemClick(ShopItem view);

	}

}
