/*
 * Describes one entry of a list view: its display name, its navigation level, its page selector
 * and section, and optionally a banner image, a special store page, an id, or a start and end
 * range. Each constructor fills a different subset of these fields, covering banners, special
 * pages, plain names and select groups. equals and sameNameAndId decide entry identity by name,
 * and by id only when this entry has one.
 */
package bwb.mp.listview;

import bwb.mp.library.MLItem;
import bwb.mp.library.MSPage;

import javax.microedition.lcdui.Image;

public class PObject extends MLItem
{	public int level;
	public int nextLevel;
	public int pageSelect;
	public int section;
	
	public Image banner;
	public MSPage specialPage;
	
	public String start;
	public String end;
	
	public String id;
	
	public PObject(Image banner, String name, int level, int pageSelect, int section) {
	    initFields(banner, name, level, pageSelect, section);
	}

	private void initFields(Image banner, String name, int level, int pageSelect, int section) {
	    this.banner = banner;
	    this.name = name;
	    this.level = level;
	    this.pageSelect = pageSelect;
	    this.section = section;
	}
	
	/**
	 * Pages flagged inMS go to the store section and use their store image; all others use the
	 * home section and home image. Either way they open at LEVEL_SONG with the special page
	 * selector.
	 */
	public PObject(MSPage msPage) {
	    byte presentationType;
	    int section;
	    
	    if (msPage.inMS) {
	        presentationType = MSPage.IN_MUSIC_STORE;
	        section = LvDataMgr.SC_STORE;
	    }
	    else {
	        presentationType = MSPage.IN_HOME;
	        section = LvDataMgr.SC_DEFAULT;
	    }
	    
	    initFields(msPage.getImage(presentationType), msPage.title,
	            LvDataMgr.LEVEL_SONG, LvDataMgr.BR_SPECIAL, section);
	    this.specialPage = msPage;
	    this.id = msPage.id;
	}

	public PObject(String name) {
		this.name = name;
	}
	
	
	/**
	 * Builds a select-group entry whose start and end strings bound a range, and whose nextLevel
	 * is the level opened on selection.
	 */
	public PObject(String name, int nextLevel, String start, String end) {
		this.name = name;
		this.nextLevel = nextLevel;
		this.start = start;
		this.end = end;
		this.level = LvDataMgr.LEVEL_SELECT_GROUP;
	}
	
	public boolean isSpecial() {
	    if (specialPage != null) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}

	public boolean isBanner() {
	    if (banner != null) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}

	public boolean isSelectGroup() {
	    if (level == LvDataMgr.LEVEL_SELECT_GROUP) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}

	
	public MSPage getSpecialPage() {
	    return this.specialPage;
	}
	
	/**
	 * The name must be non-null. When this object's id is null, ids are not compared, so two
	 * entries with the same name, level, page and section are equal whatever the other's id is.
	 */
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		else if (another instanceof PObject) {
			PObject other = (PObject) another;
			boolean flag = name.equals(other.name) && level == other.level && pageSelect == other.pageSelect && section==other.section;
			
			if (id != null)
			    flag = flag && id.equals(other.id);
			
			return flag;
		}
		else {
			return false;
		}
	}
		
	/**
	 * Compares only name and id, ignoring level, page and section; a null id on this object
	 * matches any id.
	 */
	public boolean sameNameAndId(PObject another) {
		return name.equals(another.name) &&
			   (id==null || (id!=null && id.equals(another.id)));
	}

}
