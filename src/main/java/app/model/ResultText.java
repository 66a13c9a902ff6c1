/*
 * Text result with a title, summary, date and URL that can be read back. Its key can only be set,
 * and every field stays null until its setter is called.
 */
package app.model;

public class ResultText
{
	private String key;
	private String title;
	private String summary;
	private String date;
	private String url;
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public String getSummary()
	{
		return this.summary;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setKey(String key )
	{
		this.key = key;
	}

	public void setTitle(String title )
	{
		this.title = title;
	}
	
	public void setUrl(String url )
	{
		this.url = url;
	}

	public void setSummary(String summary )
	{
		this.summary = summary;
	}

	public void setDate(String date )
	{
		this.date = date;
	}

}
