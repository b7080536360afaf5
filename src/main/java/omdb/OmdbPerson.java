package omdb;

/**
 * A person of a department in a film's base XML: director, actor or author.
 */
public class OmdbPerson {
  private String mName;
  private String mUrl;
  private String mRole;
  
  public String getName() {
    return mName;
  }
  
  public void setName(String name) {
    mName = name;
  }
  
  public String getUrl() {
    return mUrl;
  }
  
  public void setUrl(String url) {
    mUrl = url;
  }
  
  public String getRole() {
    return mRole;
  }
  
  public void setRole(String role) {
    mRole = role;
  }
}
