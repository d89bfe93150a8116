/*
 * Pairs a page image's online URL with a local file URL, which may be null; both are fixed at
 * construction.
 */
package com.obdarix.manga.models;

public class ImageItem
{
	private String _offlineUrl;
	private String _onlineUrl;

	public ImageItem(String onlineUrl, String offlineUrl)
	{
		_offlineUrl = offlineUrl;
		_onlineUrl = onlineUrl;
	}
	public String getOnlineUrl()
	{
		return _onlineUrl;
	}
	public String getOfflineUrl()
	{
		return _offlineUrl;
	}

}
