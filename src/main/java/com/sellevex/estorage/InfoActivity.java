/*
 * Shows five swipeable information pages with a dot indicator below them. onCreate hides the
 * header icon and title image, shows a text caption instead, and attaches an InfoPagerAdapter to
 * the ViewPager. The adapter creates one of five fragment classes per position. Each fragment
 * inflates the same page_info layout and sets its own text string and background drawable. A
 * CirclePageIndicator bound to the pager follows the current page.
 */
package com.sellevex.estorage;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class InfoActivity extends AppCompatActivity {
	
	private PageIndicator pageIndicator;
	private InfoPagerAdapter pagerAdapter;
	private ViewPager viewPager; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_info);
		
		// sets up top left icons and labels:
		ImageView navIcon =  (ImageView) findViewById(R.id.ic_launcher);
		ImageView navLabel =  (ImageView) findViewById(R.id.navigation_title);
		TextView navCaption = (TextView) findViewById(R.id.navigationCaption);
		// INVISIBLE keeps the icon and label's layout space, so the caption stays where the header
		// expects it.
		navLabel.setVisibility(View.INVISIBLE);
		navIcon.setVisibility(View.INVISIBLE);
		navCaption.setText(R.string.what_estorage);
		navCaption.setVisibility(View.VISIBLE);
		// ......end of set-up
		
		pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.vpInfo);
		// The adapter goes on the pager before the indicator is bound below, because the indicator
		// reads its page count from the pager's adapter.
		viewPager.setAdapter(pagerAdapter);
		
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		
	}
	

	
	
	// Fragment adapter for pages viewed in ViewPager
	public static class InfoPagerAdapter extends FragmentPagerAdapter{

		/**
		 * The fragment manager lets FragmentPagerAdapter keep created pages and reuse them when
		 * the user swipes back.
		 */
		public InfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Must stay equal to the number of positions handled in getItem.
		 */
		@Override
		public int getCount() {
			return 5;
		}
		
		@Override
		public Fragment getItem(int pos) {
			// Any position outside 0 to 4 returns null. The pager only asks for positions below
			// getCount, so each case must match one page.
			Fragment pageFragment = null;
			switch (pos){
			case 0:pageFragment = new Info1Fragment();
			break;
			case 1:pageFragment = new Info2Fragment();
			break;
			case 2:pageFragment = new Info3Fragment();
			break;
			case 3:pageFragment = new Info4Fragment();
			break;
			case 4:pageFragment = new Info5Fragment();
			break;
			}
			
			return pageFragment;
		}

		
	}
	
	//Page fragments:
	public static class Info1Fragment extends Fragment{

		/**
		 * These lifecycle overrides only call super and add no behaviour.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the ViewPager attaches the returned view itself.
			View thisPage = inflater.inflate(R.layout.page_info, container, false);
			ImageView pageImage =(ImageView) thisPage.findViewById(R.id.pageImage);
			TextView pageDescription = (TextView) thisPage.findViewById(R.id.tvPageInfo);
			pageDescription.setText(R.string.info_page_1);
			Drawable bgImage =  ContextCompat.getDrawable(this.getActivity(), R.drawable.what_01);
			// setBackground exists from Jelly Bean on, and older versions fall back to
			// setBackgroundDrawable. The version check makes the NewApi lint suppression above
			// hold.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				pageImage.setBackground(bgImage);
			}
			else{
				pageImage.setBackgroundDrawable(bgImage);
			}
			return thisPage;
		}
	}
	
	/**
	 * Second page: the same layout as the first page, with info_page_2 text and the what_02 image.
	 */
	public static class Info2Fragment extends Fragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View thisPage = inflater.inflate(R.layout.page_info, container, false);
			ImageView pageImage =(ImageView) thisPage.findViewById(R.id.pageImage);
			TextView pageDescription = (TextView) thisPage.findViewById(R.id.tvPageInfo);
			pageDescription.setText(R.string.info_page_2);
			// ContextCompat loads the drawable in a way that works on all supported API levels.
			Drawable bgImage =  ContextCompat.getDrawable(this.getActivity(), R.drawable.what_02);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				pageImage.setBackground(bgImage);
			}else{
				pageImage.setBackgroundDrawable(bgImage);
			}
			return thisPage;
		}
	}
	
	/**
	 * Third page: info_page_3 text over the what_03 image. It is built the same way as the other
	 * pages.
	 */
	public static class Info3Fragment extends Fragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View thisPage = inflater.inflate(R.layout.page_info, container, false);
			ImageView pageImage =(ImageView) thisPage.findViewById(R.id.pageImage);
			TextView pageDescription = (TextView) thisPage.findViewById(R.id.tvPageInfo);			
			pageDescription.setText(R.string.info_page_3);
			Drawable bgImage =  ContextCompat.getDrawable(this.getActivity(), R.drawable.what_03);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				pageImage.setBackground(bgImage);
			}else{
				pageImage.setBackgroundDrawable(bgImage);
			}
			return thisPage;
		}
	}
	
	/**
	 * Fourth page: info_page_4 text with the what_04 image.
	 */
	public static class Info4Fragment extends Fragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View thisPage = inflater.inflate(R.layout.page_info, container, false);
			ImageView pageImage =(ImageView) thisPage.findViewById(R.id.pageImage);
			TextView pageDescription = (TextView) thisPage.findViewById(R.id.tvPageInfo);
			pageDescription.setText(R.string.info_page_4);
			Drawable bgImage =  ContextCompat.getDrawable(this.getActivity(), R.drawable.what_04);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				pageImage.setBackground(bgImage);
			}else{
				pageImage.setBackgroundDrawable(bgImage);
			}
			return thisPage;
		}
	}
	
	/**
	 * Fifth and last page, matching the count of five returned by getCount. It shows info_page_5
	 * text over the what_05 image.
	 */
	public static class Info5Fragment extends Fragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@SuppressLint("NewApi")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View thisPage = inflater.inflate(R.layout.page_info, container, false);
			ImageView pageImage =(ImageView) thisPage.findViewById(R.id.pageImage);
			TextView pageDescription = (TextView) thisPage.findViewById(R.id.tvPageInfo);
			pageDescription.setText(R.string.info_page_5);
			Drawable bgImage =  ContextCompat.getDrawable(this.getActivity(), R.drawable.what_05);
			// The same version split as on the other pages chooses which background setter is
			// called.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				pageImage.setBackground(bgImage);
			}
			else{
				pageImage.setBackgroundDrawable(bgImage);
			}
			return thisPage;
		}
	}
}
