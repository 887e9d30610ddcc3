package app.filesend.ui;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface SendFilesCallback2 {
}
