/*
 * Caches template definitions read from the database, one instance per data-source configuration
 * name held in a static registry. getInstance maps a null config to DEFAULT_CONFIG, and the
 * no-argument form also loads every template once. Each lookup checks its Hashtable first;
 * otherwise it queries through open() and releases through close(), so a caller-supplied
 * connection is reused and left open. Table definitions are found from the aliases of template
 * fields, in the form "tableAlias.fieldName". The objects returned are the cached ones, which
 * callers such as TemplateContext copy before filling.
 */
package net.gartania.engine.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.sylaria.common.ConnectionManager;

/**
 * 模板定义的缓存:模板、模板绑定的表及字段、表别名、数据列表定义。每个数据源配置一个实例,
 * 定义在第一次使用时从该配置的数据库读入
 */
public class ObjectCache {
	/**
	 * Registry key used when getInstance is given a null config.
	 */
	public static final String DEFAULT_CONFIG = "configuration.xml";
	/** getTableObject的类型:模板字段所绑定的可编辑的表 */
	public static final int TABLE_EDITABLE = 2;
	/**
	 * Maps config name to instance; it is touched only inside the synchronized static methods.
	 */
	private static HashMap caches = new HashMap();

	private String config;
	/** 给定的连接,为null时按配置取连接 */
	private Connection outerConn;
	/**
	 * Keyed by Integer template id; only templates that were found are stored.
	 */
	private Hashtable templates = new Hashtable();
	/**
	 * Keyed by lower-cased table alias.
	 */
	private Hashtable tables = new Hashtable();
	/**
	 * Keyed by Integer list id.
	 */
	private Hashtable lists = new Hashtable();
	/**
	 * Keyed by Integer unit id.
	 */
	private Hashtable htmlUnits = new Hashtable();
	/**
	 * Set before the load starts, so the full load runs at most once per instance, even if it
	 * fails.
	 */
	private boolean allLoaded = false;

	private ObjectCache(String config, Connection conn) {
		this.config = config;
		this.outerConn = conn;
	}

	/**
	 * 缺省配置的缓存,第一次调用时读入全部模板
	 */
	public static ObjectCache getInstance() {
		ObjectCache cache = getInstance(null, null);
		cache.loadAllTemplates();
		return cache;
	}

	/**
	 * @param config 数据源配置文件名,null为缺省配置
	 * @param conn 读入定义时使用的连接,null时按配置取连接
	 */
	public static synchronized ObjectCache getInstance(String config, Connection conn) {
		// The connection is used only when the instance is first created. A later call for the
		// same config gets the existing instance with its first connection, or with none.
		String key = config == null ? DEFAULT_CONFIG : config;
		ObjectCache cache = (ObjectCache) caches.get(key);
		if (cache == null) {
			cache = new ObjectCache(key, conn);
			caches.put(key, cache);
		}
		return cache;
	}

	/**
	 * 清除全部缓存,定义改变后下次使用时重新读入
	 */
	public static synchronized void clear() {
		// Instances already held by callers keep their cached definitions; only later getInstance
		// calls build fresh ones.
		caches.clear();
	}

	protected Connection open() throws Exception {
		return outerConn != null ? outerConn : ConnectionManager.getInstance().getConnection(config);
	}

	protected void close(Connection conn) {
		// A caller-supplied connection belongs to the caller and is never closed here.
		if (conn != outerConn) ConnectionManager.close(conn);
	}

	private synchronized void loadAllTemplates() {
		if (allLoaded) return;
		allLoaded = true;
		Connection conn = null;
		try {
			conn = open();
			// Ids are collected and the statement closed before the per-template loads, each of
			// which runs its own queries through open().
			ArrayList ids = new ArrayList();
			java.sql.Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select Temp_Id from TemplateDefine_sys");
			while (rs.next()) ids.add(new Integer(rs.getInt(1)));
			stmt.close();
			for (int i = 0; i < ids.size(); i++) getTemplate((Integer) ids.get(i));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(conn);
		}
	}

	/**
	 * @return 模板,不存在时返回null
	 */
	public Template getTemplate(Integer tempId) {
		// Unlocked fast path; the second lookup inside the lock keeps two threads from loading the
		// same template twice. A missing template is not stored, so each later call queries again.
		Template t = (Template) templates.get(tempId);
		if (t == null) {
			synchronized (this) {
				t = (Template) templates.get(tempId);
				if (t == null) {
					t = loadTemplate(tempId.intValue());
					if (t != null) templates.put(tempId, t);
				}
			}
		}
		return t;
	}

	private Template loadTemplate(int tempId) {
		Connection conn = null;
		try {
			conn = open();
			PreparedStatement ps = conn.prepareStatement("select * from TemplateDefine_sys where Temp_Id=?");
			ps.setInt(1, tempId);
			ResultSet rs = ps.executeQuery();
			// No row for the id gives null.
			if (!rs.next()) return null;
			Template t = new Template(tempId, rs.getString("TempName"), rs.getString("TempConfig"),
					rs.getString("ActionClass"), rs.getString("ShowActionClass"));
			t.setVariables(rs.getString("Variables"));
			ps.close();
			// Rows arrive ordered by form element name.
			ps = conn.prepareStatement("select * from templatefielddefine_sys where Temp_Id=? order by FormCtrlName");
			ps.setInt(1, tempId);
			rs = ps.executeQuery();
			while (rs.next()) {
				String alias = rs.getString("FieldAlias");
				// The field name is the text after the first "."; "news.Title" gives "Title", and
				// an alias without "." is kept whole. Every template field gets the string type
				// here.
				TableField f = new TableField(alias.substring(alias.indexOf(".") + 1), TableField.TYPE_STRING);
				f.setFieldAlias(alias);
				f.setCnName(rs.getString("DisChinaName"));
				t.addField(rs.getString("FormCtrlName"), f);
			}
			ps.close();
			// Components are added in DisplayOrder, with ties broken by ComponentId.
			ps = conn.prepareStatement("select * from templatecomponent_sys where Temp_Id=? order by DisplayOrder,ComponentId");
			ps.setInt(1, tempId);
			rs = ps.executeQuery();
			while (rs.next()) {
				t.addComponent(rs.getString("ComponentId"), new ComponentData(rs.getString("ClassName"),
						rs.getString("HtmlElement"), rs.getString("TagData"), rs.getString("Attr")));
			}
			ps.close();
			return t;
		} catch (Exception ex) {
			// A failed load looks the same as a missing template: it returns null and nothing is
			// cached.
			ex.printStackTrace();
			return null;
		} finally {
			close(conn);
		}
	}

	/**
	 * 模板绑定的表,字段为缓存中的原字段(使用时请复制)
	 * @param type 2:模板字段所绑定的可编辑的表
	 * @return 没有时返回null
	 */
	public TableObject[] getTableObject(int tempId, int type) {
		Template t = getTemplate(new Integer(tempId));
		// Only TABLE_EDITABLE is handled; any other type gives null.
		if (t == null || type != TABLE_EDITABLE) return null;
		// Keyed by lower-cased alias, so a table bound by several fields appears once, in
		// first-seen order: fields news.Title, NEWS.Body and author.Name give [news, author].
		LinkedHashMap bound = new LinkedHashMap();
		ArrayList names = t.getFieldNames();
		for (int i = 0; i < names.size(); i++) {
			String alias = t.getFieldByName((String) names.get(i)).getFieldAlias();
			alias = alias.substring(0, alias.indexOf("."));
			TableObject table = getTableObjectByAlias(alias);
			if (table != null) bound.put(alias.toLowerCase(), table);
		}
		return bound.size() == 0 ? null : (TableObject[]) bound.values().toArray(new TableObject[bound.size()]);
	}

	/**
	 * 按别名取自定义表(usertabledefine_sys)及其字段
	 */
	public TableObject getTableObjectByAlias(String alias) {
		// The cache key is lower-cased, but the query uses the alias as given.
		String key = alias.toLowerCase();
		TableObject table = (TableObject) tables.get(key);
		if (table != null) return table;
		synchronized (this) {
			Connection conn = null;
			try {
				conn = open();
				PreparedStatement ps = conn.prepareStatement("select * from usertabledefine_sys where Alias=?");
				ps.setString(1, alias);
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) return null;
				table = new TableObject(rs.getInt("Id"), rs.getString("Alias"), rs.getString("DbTableName"),
						rs.getString("BusinessName"));
				ps.close();
				ps = conn.prepareStatement("select * from usertablefield_sys where TableId=? order by DisplayOrder,Id");
				ps.setInt(1, table.getTableId());
				rs = ps.executeQuery();
				while (rs.next()) {
					TableField f = new TableField(rs.getString("FieldName"), TableField.toFieldType(rs.getString("FieldType")));
					f.setSystemField("1".equals(rs.getString("IsSystemField")));
					f.setAddRule(rs.getString("AddRule"));
					f.setStatus(rs.getInt("State"));
					// The alias keeps the "tableAlias.fieldName" form used by template fields.
					f.setFieldAlias(table.getAlias() + "." + f.getFieldName());
					f.setTableName(table.getTableName());
					f.setCnName(rs.getString("CnFieldName"));
					table.addField(f);
				}
				ps.close();
				// Stored only after all its fields have been read; an unknown alias returns null
				// and is not stored.
				tables.put(key, table);
				return table;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				close(conn);
			}
		}
	}

	public String getTableNameByAlias(String alias) {
		TableObject table = getTableObjectByAlias(alias);
		return table == null ? null : table.getTableName();
	}

	/**
	 * 数据列表的定义(ListItemDefine_sys),按ListFieldId排序;没有时返回null
	 */
	public ListObject getListObject(int listId) {
		Integer key = new Integer(listId);
		// Checked without a lock. A list with no rows returns null and is not stored, so it is
		// queried again next time.
		ListObject list = (ListObject) lists.get(key);
		if (list != null) return list;
		Connection conn = null;
		try {
			conn = open();
			PreparedStatement ps = conn.prepareStatement("select * from ListItemDefine_sys where List_Id=? order by ListFieldId");
			ps.setInt(1, listId);
			ResultSet rs = ps.executeQuery();
			list = new ListObject(listId);
			while (rs.next()) list.add(new ListField(rs.getInt("ListFieldId"), rs.getString("FieldAlias"), rs.getInt("FieldType")));
			ps.close();
			if (list.length() == 0) return null;
			lists.put(key, list);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			close(conn);
		}
	}

	/**
	 * 栏目列表的HTML显示单元(htmlunit_sys);不存在时返回null
	 */
	public Object getHtmlUnit(int unitId) {
		Integer key = new Integer(unitId);
		Object unit = htmlUnits.get(key);
		if (unit != null) return unit;
		Connection conn = null;
		try {
			conn = open();
			PreparedStatement ps = conn.prepareStatement("select * from htmlunit_sys where UnitId=?");
			ps.setInt(1, unitId);
			ResultSet rs = ps.executeQuery();
			// No row leaves unit null, which is returned and not stored.
			if (rs.next()) {
				unit = new ItemHtmlUnit(unitId, rs.getString("UnitName"), rs.getInt("State"), rs.getString("Content"));
				htmlUnits.put(key, unit);
			}
			ps.close();
			return unit;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			close(conn);
		}
	}
}
