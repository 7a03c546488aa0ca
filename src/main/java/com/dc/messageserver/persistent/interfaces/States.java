package com.dc.messageserver.persistent.interfaces;

/**
 * 持久化消息状态类
 */
public interface States {

  /**
   * 标记保存
   */
  Byte SAVE_STATE = 0x0;

  /**
   * 处理完成
   */
  Byte OVER_STATE = 0x1;

  /**
   * 保存描述
   */
  String SAVE_DESC = "save";

  /**
   * 处理完成描述
   */
  String OVER_DESC = "over";

  /**
   * 未知的状态
   */
  Byte NO_INFO = -1;
}
