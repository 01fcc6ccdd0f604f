// IE10 on Windows Phone 8 reports the wrong viewport width: give it the device's own width.
(function () {
  'use strict';
  if (navigator.userAgent.match(/IEMobile\/10\.0/)) {
    var style = document.createElement('style');
    style.appendChild(document.createTextNode('@-ms-viewport{width:auto!important}'));
    document.head.appendChild(style);
  }
})();
