package com.dc.messageserver.persistent.interfaces;

/**
 * 文件生成的监听
 */
public interface FileFullListener {
  /**
   * 被触发的动作
   * @param writer 通知FileNIO的写
   */
  void onFull(NIOWriter writer);
}
