/*
 * Holds the full set of attributes for one tour or POI, filled through setters by
 * DetailedWebTourOrPoi.transform and read through getters. Which fields get set depends on the
 * type: for tours the ratings, texts, geometry and nested tour data are copied, while for other
 * types only long text, contact data, address, source and images are. The rest stay null or 0.
 * Equality is by ID alone, so a detailed object matches the plain TourOrPoi entry that has the
 * same ID.
 */
package de.mirorix.objects;

/**
 * A detailed tour or one POI with all attributes.
 * 
 */
public class DetailedTourOrPoi extends TourOrPoi {

	/**
	 * Rating values. Transform copies them only when the web object has a rating; otherwise they
	 * keep the default 0.
	 */
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;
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
	/**
	 * Raw geometry string. Transform sets it only for tours, so for POIs it stays null and the
	 * position lives only in latitude and longitude.
	 */
	private String geometry;
	/**
	 * Contact fields, copied only for non-tour types.
	 */
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	/**
	 * Transform passes these nested objects over by reference, so the web object and this one
	 * share the same instances.
	 */
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Source source;
	private Meta meta;
	private Exposition exposition;
	private RiskPotential riskPotential;
	private Address address;

	/**
	 * Getters return the stored references directly, so a change to a returned nested object also
	 * shows up in this one.
	 */
	public int getCondition() {
		return condition;
	}

	public int getTechnique() {
		return technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}

	public String getShortText() {
		return shortText;
	}

	public String getLongText() {
		return longText;
	}

	public String getDirections() {
		return directions;
	}

	public String getGettingThere() {
		return gettingThere;
	}

	public String getParking() {
		return parking;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public String getTip() {
		return tip;
	}

	public String getEquipment() {
		return equipment;
	}
	public String getSafetyGuidelines() {
		return safetyGuidelines;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public String getAuthor() {
		return author;
	}

	public String getGeometry() {
		return geometry;
	}

	public String getPhone() {
		return phone;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getHomepage() {
		return homepage;
	}

	public Properties getProperties() {
		return properties;
	}

	public Pois getPois() {
		return pois;
	}

	public Images getImages() {
		return images;
	}

	public ElevationProfile getElevationProfile() {
		return elevationProfile;
	}

	public Source getSource() {
		return source;
	}

	public Meta getMeta() {
		return meta;
	}

	public Exposition getExposition() {
		return exposition;
	}

	public RiskPotential getRiskPotential() {
		return riskPotential;
	}

	public Address getAddress() {
		return address;
	}
	
	/**
	 * Setters store values as given, with no range or null checks.
	 */
	public void setCondition(int condition) {
		this.condition = condition;
	}

	public void setTechnique(int technique) {
		this.technique = technique;
	}

	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	public void setDirections(String directions) {
		this.directions = directions;
	}

	public void setGettingThere(String gettingThere) {
		this.gettingThere = gettingThere;
	}

	public void setParking(String parking) {
		this.parking = parking;
	}

	public void setPublicTransit(String publicTransit) {
		this.publicTransit = publicTransit;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void setEquipment(String equipment) {
		this.equipment = equipment;
	}

	public void setSafetyGuidelines(String safetyGuidelines) {
		this.safetyGuidelines = safetyGuidelines;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setPois(Pois pois) {
		this.pois = pois;
	}

	public void setImages(Images images) {
		this.images = images;
	}

	public void setElevationProfile(ElevationProfile elevationProfile) {
		this.elevationProfile = elevationProfile;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public void setExposition(Exposition exposition) {
		this.exposition = exposition;
	}

	public void setRiskPotential(RiskPotential riskPotential) {
		this.riskPotential = riskPotential;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * Two objects are equal when their IDs match; all other attributes are ignored. Any
	 * TourOrPoi with the same ID counts as equal, so a detailed object finds its list entry.
	 */
	@Override
	public boolean equals(Object o) {
		// Because the check is instanceof TourOrPoi, a DetailedTourOrPoi and a plain TourOrPoi
		// with ID 'x' compare equal in this direction.
		if (o instanceof TourOrPoi) {
			TourOrPoi oToP = (TourOrPoi) o;
			// This object's ID is the receiver, so it must be non-null or a NullPointerException
			// is thrown; a null ID on the other object just gives false.
			return getId().equals(oToP.getId());
		} else {
			return false;
		}
	}
	
}
