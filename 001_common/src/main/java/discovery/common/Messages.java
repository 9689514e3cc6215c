package discovery.common;

//======================================================================
/**
 * アプリケーション間のやりとりで用いるコマンドコード列挙型
 */
public enum Messages {
	/**
	 * The order of these constants gives their ordinal values, so reordering changes anything that
	 * stores or sends ordinals.
	 */
	MAIN, // メインメニューを要求する
	FIND_DS, // 「データサービス」を検索する
	JOIN_DS, // 指定の「データサービス」に「バーチャルレジストリ」を接続する
	LEAVE_DS, // 「データサービスから切断する」
	QUERY_DS, // 現在参照許可されている「アプリ」を抽出する
	NET_INFO_DS,
	NEWSCONFIG_DS, // 「新しい設定ファイル」を受け取る
	DEMO_TOOL_DS, // 「デモ用ツール」を受け取る
	REGISTRATION_RG, // 「アプリ」の登録を実行
	CATEGORY_RG, // カテゴリ一覧取得
	QUERY_RG, // 登録データを確認する
	FORMAT_RG, // 「アプリ」を入力する画面のデータ構造を要求する
	REGISTRATION_IS, // 「登録済み実行体ＤＢ」にコンテンツを登録する
	REFERENCE_IS, // 実行体情報を取得する
	REFERENCE_IS_HTML, // 実行体情報を取得する(html)
	REFERENCE_IS_DOWNLOAD, // 実行体情報を取得してダウンロードする
	DELETE_IS, // 実行体情報を削除する
	NONE // 種類なし
}
