/*
 * Stand-in for the connector host's base class of crawler types. The host reads a type through
 * these methods; getForm and isSecurityTrimmingEnabled give the host's view of the protected ones.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AndaType {
  private final String repositoryName;
  private final String description;
  private final String title;

  protected AndaType(String repositoryName, String description, String title) {
    this.repositoryName = repositoryName;
    this.description = description;
    this.title = title;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }

  public abstract Class<? extends Fetcher> getFetcherClass();

  public abstract String[] getFetcherProperties();

  public abstract LinkedHashMap<String, String[]> getFetcherPropertyGroups();

  public abstract Map<String, Object> getGlobalStaticProperties();

  protected abstract String[] getLimitDocumentsProps();

  protected abstract String[] getRecrawlRulesProps();

  protected abstract boolean enableSecurityTrimming();

  public abstract ObjectType getSchema();

  public abstract boolean canHandleInput(String input);

  /** The type's form as the host shows it: its own groups, then the limit and recrawl groups. */
  public LinkedHashMap<String, String[]> getForm() {
    LinkedHashMap<String, String[]> form = new LinkedHashMap<>(getFetcherPropertyGroups());
    form.put("Limit documents", getLimitDocumentsProps());
    form.put("Recrawl rules", getRecrawlRulesProps());
    return form;
  }

  public boolean isSecurityTrimmingEnabled() {
    return enableSecurityTrimming();
  }
}
