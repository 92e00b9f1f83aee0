/*
 * Holds a tour or POI as read from the web format and converts it into a DetailedTourOrPoi.
 * Transform reads the inherited fields through getters, plus this class's own text, contact and
 * nested fields, and fills the target through its setters. The frontend type picks the branch:
 * tours take their position from the starting point and copy ratings and tour texts, while other
 * types parse their position from the geometry string and copy contact data. Category, primary
 * image, regions, media and the link flag are copied for both branches.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A detailed tour or one POI with all attributes.
 * 
 */
public class DetailedWebTourOrPoi extends WebTourOrPoi {

	private String shortText;
	private String longText;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	private String author;
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Source source;
	private Meta meta;
	private Exposition exposition;
	private RiskPotential riskPotential;
	private Address address;

	@Override
	public DetailedTourOrPoi transform() {
		DetailedTourOrPoi t = new DetailedTourOrPoi();

		t.setId(getId());
		t.setTitle(getTitle());
		String frontendtype = getFrontendtype();
		// The comparison is called on the frontend type itself, so a null frontend type throws a
		// NullPointerException. Any other value, such as 'poi', goes to the else branch.
		if (frontendtype.equals("tour")) {
			t.setType(frontendtype);
			// A missing starting point, time or elevation becomes 0 rather than null.
			if (getStartingPoint() == null) {
				t.setLatitude(0.0);
				t.setLongitude(0.0);
			} else {
				t.setLatitude(getStartingPoint().getLat());
				t.setLongitude(getStartingPoint().getLon());
			}
			t.setLength(getLength());
			Time time = getTime();
			if (time == null) {
				t.setTime(0);
			} else {
				t.setTime(time.getMin());
			}
			if (getElevation() == null) {
				t.setAscent(0);
				t.setDescent(0);
			} else {
				t.setAscent(getElevation().getAscent());
				t.setDescent(getElevation().getDescent());
			}
			Rating rating = getRating();
			// Without a rating, difficulty and the four rating ints keep their defaults.
			if (rating != null) {
				t.setDifficulty(rating.getDifficulty());
				t.setCondition(rating.getCondition());
				t.setQualityOfExperience(rating.getQualityOfExperience());
				t.setTechnique(rating.getTechnique());
				t.setLandscape(rating.getLandscape());
			}
			t.setShortText(shortText);
			t.setLongText(longText);
			t.setDirections(directions);
			t.setGettingThere(gettingThere);
			t.setParking(parking);
			t.setPublicTransit(publicTransit);
			t.setTip(tip);
			t.setEquipment(equipment);
			t.setSafetyGuidelines(safetyGuidelines);
			t.setAdditionalInformation(additionalInformation);
			t.setGeometry(getGeometry());
			t.setAuthor(author);
			t.setProperties(properties);
			t.setPois(pois);
			t.setImages(images);
			t.setElevationProfile(elevationProfile);
			t.setSource(source);
			t.setMeta(meta);
			t.setExposition(exposition);
			t.setRiskPotential(riskPotential);
		} else {
			t.setType(frontendtype);
			String geometry = getGeometry();
			if (geometry == null) {
				t.setLatitude(0.0);
				t.setLongitude(0.0);
			} else {
				// geometry like '8.1213000,46.6154900'
				int k;
				// Scans to the first comma. For the example, k stops at 9, giving longitude 8.1213
				// from the part before the comma and latitude 46.61549 from the part after it. A
				// string without a comma throws StringIndexOutOfBoundsException.
				for (k=0; geometry.charAt(k)!=','; k++)
					;
				double longitude = Double.valueOf(geometry.substring(0, k));
				double latitude = Double.valueOf(geometry.substring(k+1, geometry.length()));
				t.setLatitude(latitude);
				t.setLongitude(longitude);
			}
			
			t.setLongText(longText);
			t.setPhone(phone);
			t.setFax(fax);
			t.setEmail(email);
			t.setHomepage(homepage);
			t.setAddress(address);
			t.setSource(source);
			t.setImages(images);
		}
		
		Category category = getCategory();
		if (category != null) {
			t.setCategoryid(category.getId());
		}
		PrimaryImage primaryImage = getPrimaryImage();
		if (primaryImage != null) {
			t.setImageid(primaryImage.getId());
		}
		Region regions = getRegions();
		if (regions != null) {
			ArrayList<Region> region = regions.getRegion();
			ArrayList<String> regionIds = new ArrayList<String>();
			if (region != null) {
				for (Region r : region) {
					String id = r.getId();
					// Regions with a null ID are skipped. A non-null regions wrapper always yields
					// a list, which may be empty.
					if (id != null) {
						regionIds.add(r.getId());
					}
				}
			}
			t.setRegions(regionIds);
		}
		Media media = getMedia();
		if (media != null) {
			// Only the URL of the first audio element and the first video element is kept.
			ArrayList<Media.MediaElement> audio = media.getAudio();
			if (audio != null && !audio.isEmpty()) {
				Media.MediaElement audioElement = audio.get(0);
				if (audioElement != null) {
					t.setAudio(audioElement.getUrl());
				}
			}
			ArrayList<Media.MediaElement> video = media.getVideo();
			if (video != null && !video.isEmpty()) {
				Media.MediaElement videoElement = media.getVideo().get(0);
				if (videoElement != null) {
					t.setVideo(videoElement.getUrl());
				}
			}
		}
		t.setLinkSuggested(isLinkSuggested());
		
		return t;
	}
	
}
