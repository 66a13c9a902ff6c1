/*
 * Plain mutable holder whose nine fields are package-private, so code in app.model3 can assign
 * them directly as well as through the setters.
 */
package app.model3;

/**
 * Holds one news entry. Every field is a String and stays null until it is set.
 */
public class NewsItem {
	
	String summary;
	String type;
	/**
	 * Kept as raw text beside date; nothing here parses or compares either one, so their format is
	 * whatever the caller stored.
	 */
	String timestamp;
	String title;
	String newsId;
	String url;
	String source;
	String date;
	String category;

	public String getSummary() {
		return summary;
	}

	public String getType() {
		return type;
	}

	public String getTimestamp() {
		return timestamp;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getNewsId() {
		return newsId;
	}
	
	public String getSource() {
		return source;
	}
	
	public String getUrl() {
		return url;
	}

	public String getDate() {
		return date;
	}
	
	public String getCategory() {
		return category;
	}
	
	/**
	 * Each setter stores its argument as given, so null or empty text is accepted and the getter
	 * returns it unchanged.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}

}
