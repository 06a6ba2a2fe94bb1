/*
 * Callback taking a section title, an article's index, the article array and a category string.
 */
package com.sollario.jp.homescreen.components;

import org.json.JSONArray;

public interface ArticleClickInterface {
    public void selectedArticle(String sectionTitle, int articleIndex, JSONArray articles, String coremetricsCategory);
}
