/* Helpers that build the printable work-order paper from plain values. No markup is built from text. */
function el(tag, className, text) {
  var node = document.createElement(tag);
  if (className) node.className = className;
  if (text !== undefined && text !== null) node.textContent = String(text);
  return node;
}

/* yyyy-mm-dd as dd.mm.yyyy; anything else unchanged. */
function paperDate(value) {
  var match = /^(\d{4})-(\d{2})-(\d{2})$/.exec(value || "");
  return match ? match[3] + "." + match[2] + "." + match[1] : (value || "");
}

/* A quantity in Turkish style (1.234,5); blank for none. */
function paperNumber(value) {
  if (value === null || value === undefined || value === "") return "";
  var number = Number(String(value).replace(",", "."));
  return isFinite(number) ? number.toLocaleString("tr-TR", { maximumFractionDigits: 6 }) : String(value);
}

/* The sheet header: logo, company and page "i / n". */
function paperHead(logo, company, index, count) {
  var head = el("header", "sheet-head");
  if (logo) {
    var image = el("img");
    image.src = logo;
    image.alt = "";
    head.appendChild(image);
  }
  head.appendChild(el("div", "company", company || ""));
  if (count > 1) head.appendChild(el("div", "page", "Sayfa " + index + " / " + count));
  return head;
}

/* One labelled cell of the field grid; href makes it a link. */
function paperField(label, value, href, wide) {
  var field = el(href ? "a" : "div", "field" + (wide ? " wide" : ""));
  if (href) field.href = href;
  field.appendChild(el("span", "label", label));
  field.appendChild(el("span", "value", value));
  return field;
}

/* The two signature boxes printed under the lines. */
function paperSignatures() {
  var box = el("section", "signatures");
  box.appendChild(el("div", null, "Teslim eden (ad, imza)"));
  box.appendChild(el("div", null, "Teslim alan (ad, imza)"));
  return box;
}
