/*
 * Keeps a two-way mapping between integer ids and names, plus insertion-ordered lists of each; add
 * updates all four together.
 */
package j.a.a.g.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdNameRegistry {
	public Map<Integer, String> idToName = null;
	public Map<String, Integer> nameToId = null;
	public List<Integer> ids = null;
	public List<String> names = null;
	public String current = null;

	public IdNameRegistry() {
		super();
		idToName = new HashMap<Integer, String>();
		nameToId = new HashMap<String, Integer>();
		ids = new ArrayList<Integer>();
		names = new ArrayList<String>();
	}

	public Integer getIdByName(String name) {
		return nameToId.get(name);
	}

	public List<Integer> getIds() {
		return ids;
	}

	public String getNameById(Integer id) {
		return idToName.get(id);
	}

	public List<String> getNames() {
		return names;
	}

	/**
	 * A repeated id or name overwrites its map entry but appends another list element, so the
	 * lists can then outgrow the maps. getIds and getNames hand out these same live lists.
	 */
	public void add(Integer idd, String namee) {
		idToName.put(idd, namee);
		nameToId.put(namee, idd);
		ids.add(idd);
		names.add(namee);
	}
}
