/*
 * Holds one chapter in a download list, with the same fields as Download_Struct: names, ids, a
 * position, a downloaded flag and a tag. All of them are set once in the constructor and are only
 * read afterward.
 */
package com.obdarix.manga.models;

public class MangaDownloadItem
{
	private String _MANGA_NAME;
	private String _CHAP_NAME;
	private String _CHAP_ID;
	private String _MANGA_ID;
	private int _POS;
	private boolean _isDown;
	private int _TAG;

	public MangaDownloadItem(String mangaName, String chapName, String chapId,
			String mangaId, int pos, boolean isDown, int tag)
	{
		this._CHAP_ID = chapId;
		this._MANGA_ID = mangaId;
		// pos becomes the position returned by get_POS.
		this._POS = pos;
		this._isDown = isDown;
		this._MANGA_NAME = mangaName;
		this._CHAP_NAME = chapName;
		this._TAG = tag;
	}

	/**
	 * Returns the tag exactly as it was passed to the constructor.
	 */
	public int getTag()
	{
		return _TAG;
	}

	public String get_MangaName()
	{
		return this._MANGA_NAME;
	}

	public String get_ChapterName()
	{
		return this._CHAP_NAME;
	}

	public String get_CHAP_ID()
	{
		return this._CHAP_ID;
	}

	public String get_MANGA_ID()
	{
		return this._MANGA_ID;
	}

	public int get_POS()
	{
		return this._POS;
	}

	public boolean isDownload()
	{
		return this._isDown;
	}

}
