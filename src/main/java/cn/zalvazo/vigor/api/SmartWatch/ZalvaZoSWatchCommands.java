/*
 * Integer codes for the watch protocol: top-level command types, sub-types for the system-control
 * field, the state values that go with them, and media actions. getCommandPayload casts such
 * values to byte and writes them into the first four bytes of the command header. reset uses
 * COMMAND_WRITE_OPERATION as the default second command type.
 */
package cn.zalvazo.vigor.api.SmartWatch;

public class ZalvaZoSWatchCommands {
    /**
     * Values repeat across and within groups. For example, 0x02 is both
     * COMMAND_DEVICE_EVENT_HANDLER and COMMAND_READ_SENSOR_DATA, and 0x10 is both
     * LONG_SIT_NOTIFICATION and COMMAND_AUDIO. A code therefore means something only together with
     * the header field it is written into.
     */
    public static final int COMMAND_READ_OPERATION = 0x00;
    public static final int COMMAND_SYS_CONTROL = 0x01;	// 类控
    public static final int COMMAND_DEVICE_EVENT_HANDLER = 0x02;
    public static final int COMMAND_WRITE_NOTIFICATION_MSG = 0x03;
    public static final int COMMAND_MEDIA_CONTROL=0X40;	//媒体控制
    public static final int LONG_SIT_NOTIFICATION=0X10;	//久坐提醒
    public static final int COMMAND_AUDIO = 0X10;	// 录音
    public static final int COMMAND_WRITE_OPERATION=0X80;
    public static final int COMMAND_READ_SENSOR_DATA=0X02;
    public static final int COMMAND_TEST = 0XFF;

    public static final int SYS_CONTROL_SPORT = 0x01;
    public static final int SYS_CONTROL_SLEEP     = 0x02;
    public static final int SYS_STATE_CLOSE	    = 0x00;
    public static final int SYS_STATE_OPEN		= 0x01;

    public static final int SYS_CONTROL_ANTI_LOST = 0x50;
    public static final int SYS_CONTROL_HEARTBEAT = 0x03;
    public static final int SYS_CONTROL_EMERGENCY = 0x41;
    public static final int SYS_CONTROL_AUDIO_FINISH = 0x02;
    public static final int SYS_CONTROL_AUDIO_START = 0x04;
    /**
     * The call and SMS sub-codes share numbers (0x20 and 0x21 appear in both), so they cannot be
     * told apart by value alone.
     */
    public static final int SYS_CONTROL_CALL = 0x21;//来电
    public static final int SYS_CONTROL_CALL_NAME			=		0x10;//（文字）
    public static final int SYS_CONTROL_CALL_NUMBER			=		0x11;
    public static final int SYS_CONTROL_SMS				   =        0X20;//短信
    public static final int SYS_CONTROL_SMS_USER_NAME =					0x20;
    public static final int SYS_CONTROL_SMS_USER_NUMBER =				0x21;
    public static final int SYS_CONTROL_SMS_CONTENT=0x22;
    public static final int SYS_CONTROL_MESSAGE_TITLE	=				0X30;// 0x30：系统信息
    public static final int SYS_CONTROL_MESSAGE_CONTENT =				0X31;// 信息内容
    public static final int SYS_CONTROL_MAIL = 0X25;// 邮件
    public static final int SYS_CONTROL_OTHER_MSG = 0X26;//其他消息

    /**
     * Codes from 0x80 up do not fit a signed byte. The byte cast in getCommandPayload keeps the
     * low eight bits, so 0xFE goes out as the byte 0xFE, which is -2 as a Java byte.
     */
    public static final int  SYS_CONTROL_SYSTEM_TIME		=				0x80;
    public static final int  SYS_CONTROL_ALARM_TIME	=					0x81;
    public static final int  SYS_CONTROL_ALARM_SET	=					0x82;
    public static final int  SYS_CONTROL_FS_FORMAT			=				0xFD;
    public static final int SYS_CONTROL_FIRMWARE_VERSION = 0xFE;
    public static final int  SYS_CONTROL_CLEAR_RECORD = 0xFE;
    public static final int SYS_CONTROL_ALL_RECORD = 0xFF;
    public static final int SYS_CONTROL_FLASHLIGHT =					0X41;// 0x41:调出手电筒
    public static final int SYS_CONTROL_PARK_CARD=                 0X70;
    public static final int SYS_CONTROL_CARD=                      0X50;
    public static final int SYS_CONTROL_SIT_TIME =						0X40;
    public static final int SYS_CONTROL_KEYBOARD =                     0X60;
    public static final int SYS_STATE_LOW_POWER_MODE =     0X01;//低功耗模式
    public static final int SYS_CONTROL_BLE_MODE=                     0X30;
    public static final int SYS_STATE_NORMAL_POWER_MODE =     0X00;	//正常模式

    public static final int SYS_STATE_OPEN_FIND_DEVICE=0X01;
    public static final int SYS_STATE_CLOSE_FIND_DEVICE=0X00;
    public static final int SYS_CONTROL_UNBIND_DEVICE =				0X42;// 0x42:手环解绑(解开手环)
    public static final int SYS_CONTROL_FIND_DEVICE=     0X40;
    public static final int SYS_CONTROL_FACTORY_RESET =    0X24;// 0x24:手环恢复出厂设置指令
    /**
     * The factory states reuse 0x00 and 0x01, as do the language, power-mode and find-device
     * states.
     */
    public static final int SYS_STATE_FACTORY_NORMAL    =	0X00;	// 0x00:  程序正常运行
    public static final int SYS_STATE_FACTORY_RESET		=	0X01;	// 0x01:  恢复出厂设置
    public static final int SYS_CONTROL_LANGUAGE =						0X22;// 0x22 ——语言切换  0x00：中文 0x01：外文
    public static final int SYS_STATE_LANGUAGE_CHINESE     =		0X00;
    public static final int SYS_STATE_LANGUAGE_ENGLISH      =		 0X01;
    public static final int SYS_CONTROL_POWER = 0X23;//0x23 ――关机
    /**
     * Media actions start at 0x01 for updating track information, then play, pause, next and
     * previous in that order.
     */
    public static final int MEDIA_CONTROL_PLAY = 0X02;
    public static final int MEDIA_CONTROL_PAUSE = 0X03;
    public static final int MEDIA_CONTROL_NEXT  =0X04;
    public static final int MEDIA_CONTROL_PREV  =0X05;
    public static final int MEDIA_CONTROL_UPDATE_MUSIC_INFO = 0X01;



}
