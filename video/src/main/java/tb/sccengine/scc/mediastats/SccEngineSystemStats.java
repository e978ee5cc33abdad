package tb.sccengine.scc.mediastats;

/**
 * 系统资源统计（应用未读取其中字段）
 */
public class SccEngineSystemStats {
}
