/*
 * Runs an alarm-and-reset state machine on a OneWire channel's reading each time
 * OneWireChangeEvent is called. The constructor takes the alarm threshold from middleNumber and
 * the reset threshold from miscNumber, both in thousandths, along with a starting direction.
 * setExternalChannelInfo must be called before the first change event, because the handler reads
 * the value through it. Crossing the alarm threshold runs the event once. Crossing back past the
 * reset threshold re-arms it.
 */
package com.dallelor.TaskManager.Watcher;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.TaskManager.Event.Event;
import com.dallelor.TaskManager.Event.EventData;
import com.dallelor.TaskManager.OneWireEventListener;
import com.dallelor.TaskManager.TaskManager;
import com.dallelor.TaskManager.externals.ExternalChannelInfo;

public class AnalogWatcher implements OneWireEventListener {
  public static final int TREND_UP = 0;
  public static final int TREND_DOWN = 1;

  private EventData _eventData;
  private ExternalChannelInfo _externalChannelInfo;
  /**
   * On the first call, a threshold that is already crossed moves the state to alarmed without
   * running the event.
   */
  private boolean _initialLoad = true;

  /**
   * WAITING_UP moves to ALARMED_UP when the value rises above the alarm value. It returns to
   * WAITING_UP when the value falls below the reset value. WAITING_DOWN and ALARMED_DOWN mirror
   * this. _prevState only makes the waiting message print once per state.
   */
  private static final int WAITING_UP = 0, WAITING_DOWN = 1, ALARMED_UP = 2, ALARMED_DOWN = 3;
  private int _state = -1, _prevState = -1;
  private double _alarmValue, _resetValue;

  public AnalogWatcher(EventData ed, int direction) {
    _eventData = ed;
    // middleNumber 25500 gives an alarm value of 25.5, and miscNumber 24000 gives a reset value of
    // 24.0.
    _alarmValue = (double) ed.middleNumber / 1000;
    _resetValue = (double) ed.miscNumber / 1000;
    // TREND_UP (0) and TREND_DOWN (1) equal WAITING_UP and WAITING_DOWN, so the direction is used
    // directly as the start state.
    _state = direction;
  }

  public void setExternalChannelInfo(ExternalChannelInfo externalChannelInfo) {
    _externalChannelInfo = externalChannelInfo;
  }

  public void OneWireChangeEvent() {
    double value = 0;

    // The low address byte selects how the value is read. 0x10, 0x28 and 0xfc (the temperature and
    // RTD ids in Watcher) give Celsius, converted to Fahrenheit when the channel's registry flag
    // is set, so 25 becomes 77. 0xfd and 0xfe use the scaled value. Any other id leaves value at
    // 0.
    switch ((int) (_externalChannelInfo.getAddress() & 0xff)) {
    case 0x10:
    case 0x28:
      double celcius = _externalChannelInfo.getValue();
      value = celcius;
      boolean useFahrenheit = EmbeddedBase.BASE.m_jnioros.getRegistryBoolean("OneWire/"
          + _externalChannelInfo.getAddressString() + "/Fahrenheit", false);

      if (useFahrenheit) {
        double fahrenheit = celcius * 9 / 5 + 32;
        value = fahrenheit;
      }
      break;
    case 0xfc:
      celcius = _externalChannelInfo.getValue();
      value = celcius;
      useFahrenheit = EmbeddedBase.BASE.m_jnioros.getRegistryBoolean("OneWire/"
          + _externalChannelInfo.getAddressString() + "/Fahrenheit", false);

      if (useFahrenheit) {
        double fahrenheit = celcius * 9 / 5 + 32;
        value = fahrenheit;
      }
      break;
    case 0xfd:
      value = _externalChannelInfo.getScaledValue();
      break;
    case 0xfe:
      value = _externalChannelInfo.getScaledValue();
      break;
    }

    switch (_state) {
    case WAITING_UP:
      if (_state != _prevState) {
        System.out.println(_eventData.name + " - Value is " + value
            + ", waiting for it to rise above " + _alarmValue);
      }
      _prevState = _state;
      if (value > _alarmValue) {
        _state = ALARMED_UP;
        if (!_initialLoad) {
          EmbeddedBase.BASE.log(_eventData.name + " - ALARM!!! Value rised above "
              + _alarmValue);
          System.out.println(_eventData.name + " TRIGGER EVENT!!!");
          fireEvent();
        }
      }
      break;
    case WAITING_DOWN:
      if (_state != _prevState) {
        System.out.println(_eventData.name + " - Value is " + value
            + ", waiting for it to fall below " + _alarmValue);
      }
      _prevState = _state;
      if (value < _alarmValue) {
        _state = ALARMED_DOWN;
        if (!_initialLoad) {
          EmbeddedBase.BASE.log(_eventData.name + " - ALARM!!! Value fell below "
              + _alarmValue);
          System.out.println(_eventData.name + " TRIGGER EVENT!!!");
          fireEvent();
        }
      }
      break;
    case ALARMED_UP:
      if (_state != _prevState) {
        System.out.println(_eventData.name + " - Value is " + value
            + ", waiting for it to fall below " + _resetValue);
      }
      _prevState = _state;
      // A reset only logs and re-arms the state. It never runs the event, and it can happen on the
      // initial load too.
      if (value < _resetValue) {
        _state = WAITING_UP;
        EmbeddedBase.BASE.log(_eventData.name + " - RESET!!! Value fell below "
            + _resetValue);
        System.out.println(_eventData.name + " TRIGGER RESET!!!");
      }
      break;
    case ALARMED_DOWN:
      if (_state != _prevState) {
        System.out.println(_eventData.name + " - Value is " + value
            + ", waiting for it to rise above " + _resetValue);
      }
      _prevState = _state;
      if (value > _resetValue) {
        _state = WAITING_DOWN;
        EmbeddedBase.BASE.log(_eventData.name + " - RESET!!! Value rised above "
            + _resetValue);
        System.out.println(_eventData.name + " TRIGGER RESET!!!");
      }
      break;
    }

    // Cleared after the first reading, so only later crossings call fireEvent.
    _initialLoad = false;
  }

  /**
   * Runs the event only inside its daily window: after time, and before endTime unless endTime is
   * -1. Outside the window the state has still changed to alarmed, so the next run needs a reset
   * first.
   */
  private void fireEvent() {
    if (_initialLoad) {
      return;
    }

    long dayTime = TaskManager.getDayTime();
    if ((_eventData.endTime == -1 || _eventData.endTime > dayTime)
        && _eventData.time < dayTime) {
      new Event(TaskManager.getInstance()).doEvent(_eventData);
    }
  }

}
