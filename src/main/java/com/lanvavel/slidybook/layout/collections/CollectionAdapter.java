/*
 * Turns a list of collections into grid rows, inflating one row per collection. getView reuses
 * rows through a ViewHolder kept in the row tag. It then binds the cover, title, type, rating and
 * a book-count label for the position. Each bind also builds a CollectionFragment set up for that
 * collection, and a click on the row puts it in the tab content container and pushes it on the
 * back stack.
 */
package com.lanvavel.slidybook.layout.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.fragment.template.CollectionFragment;
import com.lanvavel.slidybook.model.Collection;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.ButtonHelper;
import com.lanvavel.slidybook.tools.helper.font.FontHelper;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;
import com.lanvavel.slidybook.view.customratingbar.CustomRatingBar;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Collection> collections;

	public CollectionAdapter(Context context, List<Collection> collections) {
		this.collections = collections;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return collections.size();
	}

	@Override
	public Object getItem(int position) {
		return this.collections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the child views of one row so that a recycled row skips the lookups. It is stored as
	 * the row tag.
	 */
	public class ViewHolder{
		RelativeLayout mainLayoutCollectionItem;
		AsynchronousImageView layoutCollectionImage;
		TextView layoutCollectionTitle;
		TextView layoutInfosTitle;
		CustomRatingBar layoutCollectionRatingBar;
		TextView layoutTypeCollection;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {     
		
		ViewHolder holder;
		View convertView2;
		
		// With no row to reuse, a new row is inflated without attaching it and its holder is
		// built. Otherwise the holder comes from the row's tag.
		if (convertView == null) {
			convertView2 =  layoutInflater.inflate(R.layout.activity_home_layout_collection, parent, false);            
			holder = new ViewHolder();
			holder.mainLayoutCollectionItem = (RelativeLayout)convertView2.findViewById(R.id.mainLayoutCollectionItem);
			holder.layoutCollectionImage = (AsynchronousImageView)convertView2.findViewById(R.id.layoutCollectionImage);
			holder.layoutCollectionTitle = (TextView)convertView2.findViewById(R.id.layoutCollectionTitle);
			holder.layoutInfosTitle = (TextView)convertView2.findViewById(R.id.layoutInfosTitle);
			holder.layoutCollectionRatingBar = (CustomRatingBar)convertView2.findViewById(R.id.layoutCollectionRatingBar);
			holder.layoutTypeCollection = (TextView)convertView2.findViewById(R.id.layoutTypeCollection);
			
			convertView2.setTag(holder);
		} else {
			convertView2 = convertView;
			holder = (ViewHolder) convertView2.getTag();
		}
		
		Collection collection = collections.get(position);
		// The cover address is the base collection image path followed by the collection's cover
		// file name. The download restarts on each bind.
		holder.layoutCollectionImage.setImageUrl("http://www.bookreader.example/static/img/collections/" + collection.getCoverImg());
		holder.layoutCollectionImage.setFormat(Bitmap.CompressFormat.JPEG);
		holder.layoutCollectionImage.startDownload();
		holder.layoutCollectionTitle.setText(collection.getTitle());
		holder.layoutTypeCollection.setText(collection.getType());
		holder.layoutCollectionRatingBar.setStepSize(0.1f);
		// The rating is halved for the bar. For example, 9 is shown as 4.5 stars, with a step of
		// 0.1.
		holder.layoutCollectionRatingBar.setRating(collection.getRating()/2.0f);
		// The singular word is used unless there is more than one book, so 0 and 1 both take it.
		// With 3 books, the label is 3 followed by the plural word.
		int wordInt = R.string.word_book;
		if (collection.getBookCount() > 1){
			wordInt= R.string.word_books;
		}
		holder.layoutInfosTitle.setText(String.format("%d %s", collection.getBookCount(), App.getCurrentActivity().getResources().getString(wordInt)));
		
		FontHelper.applyFont(holder.layoutCollectionTitle, FontHelper.FontType.PT_SANS_NARROW_BOLD);
		FontHelper.applyFont(holder.layoutTypeCollection, FontHelper.FontType.PT_SANS_NARROW);
		FontHelper.applyFont(holder.layoutInfosTitle, FontHelper.FontType.PT_SANS_NARROW);
		
		// A fragment is created on every bind, before any click. The row listener captures it, so
		// repeated clicks on the same binding reuse this one instance.
		final CollectionFragment collectionFragment = new CollectionFragment();
		collectionFragment.setIdDb(collection.getId());
		collectionFragment.setTitleOfBar(collection.getTitle());
		// The fragment's bar gets a fixed icon, the localized books-of-collection title, a
		// subgroup drawable and a color resource.
		collectionFragment.setListBar(R.drawable.menu_top_sells, App.getCurrentActivity().getResources().getString(R.string.title_books_of_collection),
				R.drawable.subgroup_purple, R.color.topSells_square);
		
		holder.mainLayoutCollectionItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = App.getFragmentManager().beginTransaction();
				transaction.replace(R.id.realtabcontent, collectionFragment, "collection");
				transaction.addToBackStack("collection");
				transaction.commit();
			}
		});
		
		// The touch effect is added to the cover image on every bind, recycled rows included.
		ButtonHelper.addTouchEffect(holder.layoutCollectionImage);
            
		return convertView2;                
	}
	
}
