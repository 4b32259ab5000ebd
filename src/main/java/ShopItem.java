/**
 * One priced item of the price list: its name, the description shown beside it, and its price.
 */
final class ShopItem {
  String name;
  String description;
  int price;

  ShopItem(final String name, final String description, final int price) {
    this.name = name;
    this.description = description;
    this.price = price;
  }
}
