/*
 * Shows the summary of one manga: its ids and names come from the hosting activity's intent, the
 * views are bound and hidden behind a progress bar, and ItemsLoadTask loads the item in the
 * background. When the item arrives, mangaItemCallback fills in the title, description, author and
 * status, categories and cover, then fades the summary in. It keeps the categories and image URL
 * in fields so that buildFavorite can turn the screen into a favorite record. descriptionCallback
 * replaces the description text when a chapter load supplies one.
 */
package com.obdarix.manga.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.obdarix.manga.async.AppPreferences;
import com.obdarix.manga.async.StringUtils;
import com.obdarix.manga.loaders.ChaptersLoadTask;
import com.obdarix.manga.loaders.ItemsLoadTask;
import com.obdarix.manga.models.MangaFavoriteV2;
import com.obdarix.manga.models.MangaItem;
import com.obdarix.manga.ui.LoaderImageView;
import com.lordalia.mangahere.R;

public class SummaryFragment extends SherlockFragment {

	TextView contentView;
	TextView titleView;
	TextView authorView;
	ProgressBar progressBar;
	LinearLayout summaryLayout;

	Context context;
	Activity activity;

	AppPreferences preferences;
	TextView categoriesView;
	boolean showTitle = false;

	LoaderImageView coverImage;
	String imageUrl = "";
	MangaItem manga = null;

	String mangaId, mangaName, mangaUrl, msid, msName, categories;

	/**
	 * Before the item has loaded, categories is null and imageUrl is empty; mangaId and msid must
	 * be decimal integer strings or parseInt throws NumberFormatException.
	 */
	public MangaFavoriteV2 buildFavorite() {
		//<!> talvez quebre se valores não forem parseados
		MangaFavoriteV2 fav = new MangaFavoriteV2(
				Integer.parseInt(mangaId),
				Integer.parseInt(msid),
				mangaName,
				msName, 
				categories,
				false,
				imageUrl,
				mangaUrl,
				0);
		return fav;
	}
	
	/**
	 * Builds arguments whose title flag bindViews reads into showTitle.
	 */
	public static Bundle createArguments(boolean title) {
		final Bundle args = new Bundle();
		args.putBoolean("title", title);
		return args;
	}

	private void bindViews(ViewGroup layout) {
		/* Pegando todos os Elementos */
		authorView = (TextView) layout.findViewById(R.id.txtSummary);
		progressBar = (ProgressBar) layout.findViewById(R.id.idProgressBar);
		summaryLayout = (LinearLayout) layout.findViewById(R.id.lySummary);
		contentView = (TextView) layout.findViewById(R.id.txtContent);
		titleView = (TextView) layout.findViewById(R.id.txtTitle);
		categoriesView = (TextView) layout.findViewById(R.id.manga_categories);

		coverImage = (LoaderImageView) layout.findViewById(R.id.loaderImageView);
		// The cover view gets mangaId as its download directory, so mangaId must be read from the
		// intent before bindViews runs.
		coverImage.setDownloadDir(mangaId);

		summaryLayout.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		preferences = new AppPreferences(context);

		// showTitle stays false when there are no arguments or no title key.
		if (getArguments() != null && getArguments().containsKey("title"))
			showTitle = getArguments().getBoolean("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_manga_summary, null);

		context = layout.getContext();
		activity = getActivity();

		// The extras must be read before bindViews, which uses mangaId, and before the load, which
		// uses msid and mangaId.
		final Intent intent = getActivity().getIntent();
		mangaId = intent.getStringExtra("MANGA_ID");
		mangaUrl = intent.getStringExtra("MANGA_URL");
		mangaName = intent.getStringExtra("MANGA_NAME");
		msid = intent.getStringExtra("MSID");
		msName = intent.getStringExtra("MSNAME");
			
		//configura os elementos de layout para uso
		bindViews(layout);
		
		//carrega as entradas antes de mostrar o layout
		ItemsLoadTask.execute(layout.getContext(), mangaItemCallback, msid, mangaId);

		return layout;
	}

	ItemsLoadTask.ItemsCallback mangaItemCallback =
			new ItemsLoadTask.ItemsCallback() {

				@Override
				public void onStart() {
					summaryLayout.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onItemLoaded(MangaItem item) {

					titleView.setText(item.getName());

					if(item.getDes() != null && !item.getDes().isEmpty()){
						contentView.setText(item.getDes());
					}

					authorView.setText(
							item.getAuthor() + "\n" + 
									item.getStatus(context));

					// The category selection saved for this source is passed with the item's
					// categories to StringUtils.selectFromList to choose the displayed text.
					String prefSelection = 
							preferences. getSourceCategory(msid);

					//configura a variavel categoria para serializar e
					//salvar nos favoritos
					categories = item.getCategories();

					//configura a view da categoria com a selecao correta
					categoriesView.setText(
							StringUtils.selectFromList(prefSelection, item.getCategories()));

					//carrega imagem e registra o URL para download do fav
					imageUrl = item.getImage();
					coverImage.setImageDrawable(imageUrl);

					// manga is set only once an item has loaded, so it stays null while loading or
					// after an error.
					manga = item;
						
					// The fade-in is attached before the layout becomes visible, and the progress
					// bar is hidden only on success.
					final Animation animation = 
							AnimationUtils.loadAnimation(context, R.anim.fade_in);
					summaryLayout.setAnimation(animation);
					summaryLayout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onError(String errorMessage) {
					// On error the progress bar stays visible and the summary stays hidden; only a
					// short toast is shown.
					Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
				}


			};

			/** Callback que mostra a descrição recebida com os capítulos **/
			public ChaptersLoadTask.DescriptionCallback descriptionCallback = new ChaptersLoadTask.DescriptionCallback() {
				@Override
				public void onDescription(String description) {
					// Overwrites whatever description the item load set.
					contentView.setText(description);
				}
			};


}
