/*
 * Holds one guide's data as a serializable bean, so GuideActivity can read it back out of an
 * intent extra together with its booking action, which is itself serializable. The id and provider
 * name are fixed by the constructor and have no setters. Every other field is set afterwards and
 * may stay null, except the duration, which starts at zero. Getters hand back the stored lists
 * themselves, not copies.
 */
package net.obdemex.sg.guides;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class GuideItem implements Serializable {

	private Integer id;
	private String title;
	private String description;
	private String smallPictureURI;
	private List<String> largePictureURIs;
	private List<String> langs;
	/**
	 * GuideActivity treats null and NaN alike as no rating and hides the reviews block in either
	 * case.
	 */
	private Float rating;
	/**
	 * Shown only together with a currency, and only when it is neither null nor NaN.
	 */
	private Float price;
	private Currency currency;
	private BookingAction bookingAction;
	private int durationMinutes = 0; 
	private String priceDescription;
	private String providerName;
	private List<String> tags;
	
	
	public GuideItem(Integer id, String providerName) {
		this.id = id;
		this.providerName = providerName;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Integer getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getSmallPictureURI() {
		return smallPictureURI;
	}

	public List<String> getLargePictureURIs() {
		return largePictureURIs;
	}

	public List<String> getLangs() {
		return langs;
	}

	public Float getRating() {
		return rating;
	}
	
	public Float getPrice() {
		return price;
	}
	
	public Currency getCurrency() {
		return currency;
	}

	public BookingAction getBookingAction() {
		return bookingAction;
	}
	
	public int getDurationMinutes() {
		return durationMinutes;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setSmallPictureURI(String smallPictureURI) {
		this.smallPictureURI = smallPictureURI;
	}

	public void setLangs(List<String> langs) {
		this.langs = langs;
	}

	/**
	 * Replaces any earlier list with a new one holding only this language, so GuideActivity shows
	 * no language line for this guide.
	 */
	public void setLang(String lang) {
		this.langs = new ArrayList<String>(1);
		this.langs.add(lang);
	}
	
	public void setLargePictureURIs(List<String> largePictureURIs) {
		this.largePictureURIs = largePictureURIs;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}
	
	public void setPrice(Float price) {
		this.price = price;
	}
	
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setBookingAction(BookingAction bookingAction) {
		this.bookingAction = bookingAction;
	}
	
	public void setDurationMinutes(int durationMinutes) {
		this.durationMinutes = durationMinutes;
	}

	public String getPriceDescription() {
		return priceDescription;
	}

	public void setPriceDescription(String priceDescription) {
		this.priceDescription = priceDescription;
	}

	public String getProviderName() {
		return providerName;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}
