/*
 * Writes an HTML fragment once for each child of the context's top item node, putting the child's
 * id, name or url in place of ${id}, ${name} and ${url}. The constructor splits the template into
 * a list of literal text and variable markers only once. render then walks that list for every
 * child and writes the pieces to the writer.
 */
package net.gartania.engine.node.el;

import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.common.ItemNode;
import net.gartania.engine.node.context.ItemContext;

/**
 * HTML单元的内容,对起始节点的每个下级栏目输出一次;其中${id}、${name}、${url}替换为该栏目的值
 */
public class Node {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(id|name|url)\\}");
	/** 依次为文本和变量名(String[]{变量名}) */
	private ArrayList parts = new ArrayList();

	public Node(String content) {
		String text = content == null ? "" : content;
		Matcher m = VARIABLE.matcher(text);
		int pos = 0;
		// For "<b>${name}</b>" the list becomes "<b>", {"name"}, "</b>". Names other than id, name
		// or url, such as ${title}, stay as literal text.
		while (m.find()) {
			parts.add(text.substring(pos, m.start()));
			parts.add(new String[] { m.group(1) });
			pos = m.end();
		}
		parts.add(text.substring(pos));
	}

	public void render(ItemContext context, Writer writer, String encoding) throws Exception {
		ItemNode top = context.getTopNode();
		// When there is no top node nothing is written. A null id, name or url value is written as
		// empty text.
		for (int i = 0; top != null && i < top.length(); i++) {
			ItemNode item = top.get(i);
			for (int j = 0; j < parts.size(); j++) {
				Object part = parts.get(j);
				if (part instanceof String) {
					writer.write((String) part);
					continue;
				}
				String var = ((String[]) part)[0];
				String value = var.equals("id") ? String.valueOf(item.getId()) : var.equals("name") ? item.getName() : item.getUrl();
				writer.write(value == null ? "" : value);
			}
		}
	}
}
