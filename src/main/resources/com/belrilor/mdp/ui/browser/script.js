/*
 * Common script of the calculator pages built by AndroidFormParser. The page's own
 * __calculate__(form) reads each field through __getInputValue__ and runs the topic's script;
 * what that script returns is shown here: a plain value in div_txtResult, or "i:text|j:text"
 * parts in the result slots __vars__[i].
 */

/* A field's value: the text or the selected option, or the sum of the checked boxes' values.
   Numeric text is returned as a number. */
function __getInputValue__(obj) {
	if (obj == null) {
		return "";
	}
	if (obj.type == "checkbox") {
		obj = [obj];
	}
	if (obj.length != null && obj.options == null) {
		var sum = 0;
		for (var i = 0; i < obj.length; i++) {
			if (obj[i].checked) {
				sum += parseFloat(obj[i].value);
			}
		}
		return sum;
	}
	var value = obj.value;
	var n = parseFloat(value);
	return (isNaN(n) || n != value) ? value : n;
}

/* Numbers are rounded to __precision__ decimals; other text is shown as it is. */
function __formatResult__(value) {
	if (typeof value == "string" && (value.replace(/\s/g, "") == "" || isNaN(value))) {
		return value;
	}
	value = Number(value);
	if (!isFinite(value)) {
		return "";
	}
	var p = Math.pow(10, __precision__);
	return "" + Math.round(value * p) / p;
}

function __showResult__(result) {
	// true: the script returned nothing; false: the inputs did not change
	if (result === true || result === false || result == null) {
		return;
	}
	var s = "" + result;
	if (s.indexOf("|") < 0) {
		document.getElementById("div_txtResult").innerHTML = __formatResult__(result);
		return;
	}
	var parts = s.split("|");
	for (var i = 0; i < parts.length; i++) {
		var pos = parts[i].indexOf(":");
		if (pos > 0) {
			__vars__[parseInt(parts[i].substring(0, pos), 10)].innerHTML =
					__formatResult__(parts[i].substring(pos + 1));
		}
	}
}

/* Recalculates once the event that called it is over, so the field holds its new value. */
function __delayedCalculate__() {
	setTimeout(function() {
		__showResult__(__calculate__(document.getElementById("artform")));
	}, 50);
}

/* Rounds the results again to the chosen number of decimals. */
function __changePrecision__(value) {
	__precision__ = parseInt(value, 10);
	__oldInputValues__ = "";
	__delayedCalculate__();
}

/* Shows a field's text in the browser's status line. */
function __showText__(text) {
	window.status = text;
}

