package link.enjoy.global.base;

/** The user the SDK's server logged in, as it sends it. */
public class AppUserBean {
    public String unid;
    public String loginType;
    public String loginId;
    public String nickName;
    public long createTime;
    public String avatar;
    public String accessToken;
}
